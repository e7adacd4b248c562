/*
 * Computes how far the camera must sit from the page so the page fits a perspective frustum with a
 * fixed 28-degree vertical field of view. It also projects points to normalized device coordinates
 * using the same geometry. requiredDistance fits a flat page by its size; requiredDistanceForMesh
 * starts from that and moves the camera back until every mesh vertex lands within 98.5% of the
 * screen edge. ndcX and ndcY measure x from the spine and take depth as camera distance minus z,
 * which matches the fit.
 */
package com.obvilio.muslim.nativereader;

/** Camera distance and NDC helpers for the shared reader frustum. */
public final class NativeProjectionFit {
    public static final float FOV_DEGREES = 28f;

    private NativeProjectionFit() {}

    public static float requiredDistance(
        float viewportAspect,
        boolean landscape,
        float edgeFill,
        float worldWidth,
        float worldHeight,
        float rotationExtent
    ) {
        // The negated comparisons also reject NaN. The distance is divided by edgeFill (at least
        // 1), so larger values move the camera closer and let the page overfill the view.
        if (!(viewportAspect > 0f) || !(edgeFill >= 1f) || !(worldWidth > 0f) || !(worldHeight > 0f)) {
            throw new IllegalArgumentException("invalid projection dimensions");
        }
        float tangent = tangent();
        // With tan 14° about 0.2493, a page of height 1 needs about 2.03, and a landscape width of
        // 0.7 at aspect 1.5 needs about 1.90. Height wins, so with edgeFill 1 the result is about
        // 2.04.
        float requiredHeight = worldHeight * 0.505f / tangent;
        float requiredWidth = worldWidth * (landscape ? 1.015f : 0.56f)
            / (tangent * viewportAspect);
        return (Math.max(requiredHeight, requiredWidth) + Math.max(0f, rotationExtent) + 0.018f)
            / edgeFill;
    }

    /**
     * Returns a camera distance that keeps every vertex of the interleaved mesh (stride 8,
     * starting with x, y, z) inside the frustum.
     */
    public static float requiredDistanceForMesh(
        float viewportAspect,
        boolean landscape,
        float edgeFill,
        float worldWidth,
        float worldHeight,
        float spineLocalX,
        float[] interleavedMesh
    ) {
        if (interleavedMesh == null || interleavedMesh.length == 0
            || interleavedMesh.length % 8 != 0) {
            throw new IllegalArgumentException("invalid page mesh");
        }
        float tangent = tangent();
        // Called with edgeFill 1 and no rotation extent, so this flat fit is unscaled; the real
        // edgeFill is applied once, at the end.
        float required = requiredDistance(
            viewportAspect,
            landscape,
            1f,
            worldWidth,
            worldHeight,
            0f
        );
        // Solving ndcY = 0.985 for a vertex at height y and depth z gives a distance of z + |y| /
        // (0.985 tan); the same holds for x measured from the spine, with aspect included. The
        // largest of these values and the flat fit is kept.
        for (int i = 0; i < interleavedMesh.length; i += 8) {
            float x = interleavedMesh[i];
            float y = interleavedMesh[i + 1];
            float z = interleavedMesh[i + 2];
            float heightDistance = z + Math.abs(y) / (tangent * 0.985f);
            float widthDistance = z + Math.abs(x - spineLocalX)
                / (tangent * viewportAspect * 0.985f);
            required = Math.max(required, Math.max(heightDistance, widthDistance));
        }
        return (required + 0.004f) / edgeFill;
    }

    public static float ndcX(
        float localX,
        float localZ,
        float spineLocalX,
        float cameraDistance,
        float viewportAspect
    ) {
        return (localX - spineLocalX) / ((cameraDistance - localZ)
            * tangent() * viewportAspect);
    }

    public static float ndcY(
        float localY,
        float localZ,
        float cameraDistance
    ) {
        return localY / ((cameraDistance - localZ) * tangent());
    }

    private static float tangent() {
        return (float) Math.tan(Math.toRadians(FOV_DEGREES * 0.5));
    }
}
