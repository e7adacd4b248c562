/*
 * Precomputes a two-channel float grid that integrates a page-curl angle profile across the page
 * width for a range of progress values. It then answers position, normal, bounds, frame and
 * camera-distance queries by interpolating that grid. The constructor validates sizes, caches
 * sin(πu) and smoothstep(u) per column and fills the grid once; the query methods shown only read
 * it afterwards. Queries clamp u, v, progress and grabY into [0,1], hold back progress on rows far
 * from grabY, mirror x by direction (-1 or 1) and add a lift term to z. writeFrame reuses the
 * array slots that writeBounds fills.
 */
package com.obvilio.muslim.nativereader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renderer-independent page-deformation lookup generator.
 *
 * Evaluates the same page curl used by {@link NativePageMesh} and stores, for
 * each normalized (u, progress) texel, the curled horizontal distance and the
 * z displacement as two float channels.
 */
public final class NativePageDeformationLut {
    /**
     * Slot offsets of the six-float frame written by writeFrame; the MIN/MAX offsets below
     * describe writeBounds output in the same slots, so CENTER_X..CENTER_Z equal MIN_X..MIN_Z.
     */
    public static final int BOUNDS_FLOAT_COUNT = 6;
    public static final int COMPONENTS_PER_TEXEL = 2;
    public static final int CENTER_X = 0;
    public static final int CENTER_Y = 1;
    public static final int CENTER_Z = 2;
    public static final int HALF_WIDTH = 3;
    public static final int HALF_HEIGHT = 4;
    public static final int HALF_DEPTH = 5;
    public static final int FRAME_FLOAT_COUNT = 6;
    public static final int MIN_X = 0;
    public static final int MIN_Y = 1;
    public static final int MIN_Z = 2;
    public static final int MAX_X = 3;
    public static final int MAX_Y = 4;
    public static final int MAX_Z = 5;

    /**
     * Estimated normals shorter than this are treated as degenerate and replaced by +Z.
     */
    private static final float NORMAL_EPSILON = 1e-6f;

    private final int curveSegments;
    private final int progressSegments;
    private final int uTexelCount;
    private final int progressTexelCount;
    private final float width;
    private final float height;
    /**
     * Laid out by progress row, then u column, two floats per texel (see texelOffset); channel 0
     * is horizontal distance, channel 1 is z.
     */
    private final FloatBuffer rg32fData;
    /**
     * Per-column caches indexed 0..curveSegments, used by the column-exact scans so they skip the
     * per-call sin and smoothstep.
     */
    private final float[] sinPiU;
    private final float[] smoothU;

    /**
     * Builds the curve lookup table.
     *
     * @param curveSegments  horizontal samples across the authored page width
     * @param progressSegments vertical progress-band samples
     * @param width          page width in render units
     * @param height         page height in render units
     */
    public NativePageDeformationLut(
            int curveSegments,
            int progressSegments,
            float width,
            float height
    ) {
        // Each segment count yields one more texel than segments, e.g. 32 and 16 give a 33 x 17
        // grid.
        if (curveSegments < 4 || progressSegments < 1) {
            throw new IllegalArgumentException("invalid lookup-table resolution");
        }
        if (width <= 0f || height <= 0f || !Float.isFinite(width) || !Float.isFinite(height)) {
            throw new IllegalArgumentException("invalid page dimensions");
        }
        this.curveSegments = curveSegments;
        this.progressSegments = progressSegments;
        uTexelCount = curveSegments + 1;
        progressTexelCount = progressSegments + 1;
        this.width = width;
        this.height = height;
        sinPiU = new float[uTexelCount];
        smoothU = new float[uTexelCount];
        // Computed in long so the product cannot wrap; the limit keeps the byte count (four per
        // float) inside an int. Example: 33 * 17 * 2 = 1122 floats, 4488 bytes.
        long componentCount = (long) uTexelCount * progressTexelCount * COMPONENTS_PER_TEXEL;
        if (componentCount > Integer.MAX_VALUE / 4L) {
            throw new IllegalArgumentException("lookup table is too large");
        }
        // Direct buffer in native byte order; every later access uses absolute get/put, so the
        // buffer position is never moved.
        rg32fData = ByteBuffer
                .allocateDirect((int) componentCount * (Float.SIZE / Byte.SIZE))
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (int uIndex = 0; uIndex <= curveSegments; uIndex++) {
            float u = uIndex / (float) curveSegments;
            sinPiU[uIndex] = (float) Math.sin(u * Math.PI);
            smoothU[uIndex] = smoothStep(u);
        }
        buildCurveTable();
    }

    /**
     * Walks each progress row column by column, stepping width/curveSegments along the angle from
     * angleFor and accumulating horizontal and vertical offsets; column 0 is always (0, 0). At
     * progress 0 every angle clamps to 0, so a row is flat (horizontal = u * width, vertical 0).
     * At progress 1 every angle is π, so horizontal = -u * width: the page lies folded back.
     */
    private void buildCurveTable() {
        float seedDx = width / curveSegments;
        for (int progressIndex = 0; progressIndex <= progressSegments; progressIndex++) {
            float progress = progressIndex / (float) progressSegments;
            float previousAngle = angleFor(0f, progress);
            float horizontal = 0f;
            float vertical = 0f;
            writeTexel(progressIndex, 0, horizontal, vertical);
            for (int columnIndex = 1; columnIndex <= curveSegments; columnIndex++) {
                float u = columnIndex / (float) curveSegments;
                float sampledAngle = angleFor(u, progress);
                // Integrate each segment along the mean of its end angles.
                double midAngle = (previousAngle + sampledAngle) * 0.5f;
                horizontal += (float) Math.cos(midAngle) * seedDx;
                vertical += (float) Math.sin(midAngle) * seedDx;
                writeTexel(progressIndex, columnIndex, horizontal, vertical);
                previousAngle = sampledAngle;
            }
        }
    }

    /**
     * Channel 0 takes the horizontal distance and channel 1 the vertical (z) distance.
     */
    private void writeTexel(int progressIndex, int uIndex, float horizontal, float vertical) {
        int offset = texelOffset(progressIndex, uIndex);
        rg32fData.put(offset, horizontal);
        rg32fData.put(offset + 1, vertical);
    }

    /**
     * Samples the deformed position for an authored parametric page
     * coordinate, interpolating the lookup table.
     */
    public void samplePosition(
            float u,
            float v,
            float progress,
            float grabY,
            int direction,
            float[] destination,
            int destinationOffset
    ) {
        // The destination needs three floats from the offset. Values are checked for finiteness
        // and then clamped, so u = 1.2 samples the edge instead of failing.
        requireTarget(destination, destinationOffset, 3);
        requireDirection(direction);
        u = clampFinite(u, "u");
        v = clampFinite(v, "v");
        progress = clampFinite(progress, "progress");
        grabY = clampFinite(grabY, "grabY");

        // sinPhi is 0 at progress 0 and 1 and peaks at 1 for progress 0.5; it scales both the row
        // lag and the lift.
        float sinPhi = (float) Math.sin(progress * Math.PI);
        destination[destinationOffset] =
                positionX(u, v, progress, grabY, sinPhi, direction);
        // y is never deformed: v = 0 maps to -height/2 and v = 1 to +height/2.
        destination[destinationOffset + 1] = (v - 0.5f) * height;
        destination[destinationOffset + 2] =
                positionZ(u, v, progress, grabY, sinPhi);
    }

    /**
     * Estimates the surface normal at a parametric query point from central
     * differences of sampled positions, using steps du and dv.
     */
    public void sampleNormal(
            float u,
            float v,
            float progress,
            float grabY,
            int direction,
            float du,
            float dv,
            float[] destination,
            int destinationOffset
    ) {
        requireTarget(destination, destinationOffset, 3);
        requireDirection(direction);
        if (du <= 0f || dv <= 0f || !Float.isFinite(du) || !Float.isFinite(dv)) {
            throw new IllegalArgumentException("normal sample steps must be finite and positive");
        }
        u = clampFinite(u, "u");
        v = clampFinite(v, "v");
        progress = clampFinite(progress, "progress");
        grabY = clampFinite(grabY, "grabY");

        float sinPhi = (float) Math.sin(progress * Math.PI);
        // Steps are clamped into [0,1], so at u = 0 the difference becomes one-sided, from u to u
        // + du.
        float u0 = Math.max(0f, u - du);
        float u1 = Math.min(1f, u + du);
        float v0 = Math.max(0f, v - dv);
        float v1 = Math.min(1f, v + dv);

        // The u tangent is (tx0, 0, tz0); its y difference is zero because y depends only on v.
        float tx0 = positionX(u1, v, progress, grabY, sinPhi, direction)
                - positionX(u0, v, progress, grabY, sinPhi, direction);
        float tz0 = positionZ(u1, v, progress, grabY, sinPhi)
                - positionZ(u0, v, progress, grabY, sinPhi);
        // The v tangent is (ty1, ty2, tz2): x and z change with v through the row lag, and y
        // changes linearly with v.
        float ty1 = positionX(u, v1, progress, grabY, sinPhi, direction)
                - positionX(u, v0, progress, grabY, sinPhi, direction);
        float ty2 = (v1 - v0) * height;
        float tz2 = positionZ(u, v1, progress, grabY, sinPhi)
                - positionZ(u, v0, progress, grabY, sinPhi);

        // Cross product of the u tangent with the v tangent, with the zero y term written out. The
        // direction factor keeps a flat page at +Z: direction -1 makes tx0 negative, and the
        // multiply restores nz > 0.
        float nx = (0f * tz2 - tz0 * ty2) * direction;
        float ny = (tz0 * ty1 - tz2 * tx0) * direction;
        float nz = (tx0 * ty2 - ty1 * 0f) * direction;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate or non-finite results fall back to +Z, as the mesh does.
        if (length <= NORMAL_EPSILON || !Float.isFinite(length)) {
            destination[destinationOffset] = 0f;
            destination[destinationOffset + 1] = 0f;
            destination[destinationOffset + 2] = 1f;
            return;
        }
        destination[destinationOffset] = nx / length;
        destination[destinationOffset + 1] = ny / length;
        destination[destinationOffset + 2] = nz / length;
    }

    /**
     * Writes local XYZ bounds (min x, y, z, then max x, y, z) over the grid of
     * lookup columns and the given number of vertical segments.
     */
    public void writeBounds(
            float progress,
            float grabY,
            int direction,
            int verticalSegments,
            float[] destination,
            int destinationOffset
    ) {
        // Scans verticalSegments + 1 rows by curveSegments + 1 table columns, reading exact column
        // values with no u interpolation. The destination needs six floats.
        requireTarget(destination, destinationOffset, 6);
        requireDirection(direction);
        if (verticalSegments < 1) {
            throw new IllegalArgumentException("verticalSegments must be positive");
        }
        progress = clampFinite(progress, "progress");
        grabY = clampFinite(grabY, "grabY");

        float sinPhi = (float) Math.sin(progress * Math.PI);
        // Each starts at an infinity and is replaced, because the loops always visit at least one
        // row and one column.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (int row = 0; row <= verticalSegments; row++) {
            float v = row / (float) verticalSegments;
            float y = (v - 0.5f) * height;
            float rowProgress = rowProgress(v, progress, grabY, sinPhi);
            for (int column = 0; column <= curveSegments; column++) {
                float x = positionXForColumn(column, rowProgress, direction);
                float z = positionZForColumn(
                        column, v, progress, grabY, sinPhi, rowProgress
                );
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }
        // These three slots are offsets 0, 1 and 2, which are MIN_X, MIN_Y and MIN_Z.
        destination[destinationOffset + CENTER_X - CENTER_X] = minX;
        destination[destinationOffset + CENTER_Y - CENTER_X] = minY;
        destination[destinationOffset + CENTER_Z - CENTER_X] = minZ;
        destination[destinationOffset + MAX_X] = maxX;
        destination[destinationOffset + MAX_Y] = maxY;
        destination[destinationOffset + MAX_Z] = maxZ;
    }

    /**
     * Writes the center and padded half dimensions of the bounds computed by
     * {@link #writeBounds}.
     */
    public void writeFrame(
            float progress,
            float grabY,
            int direction,
            int verticalSegments,
            float paddingFraction,
            float[] destination,
            int destinationOffset
    ) {
        // Direction is validated inside writeBounds. Example: x bounds -1..3 with paddingFraction
        // 0.1 give center 1 and half width 2 * 1.1 = 2.2.
        requireTarget(destination, destinationOffset, 6);
        if (paddingFraction < 0f || !Float.isFinite(paddingFraction)) {
            throw new IllegalArgumentException("paddingFraction must be finite and non-negative");
        }
        writeBounds(progress, grabY, direction, verticalSegments, destination, destinationOffset);
        // All six values must be read before any write, because the center slots are the same
        // slots as the min values.
        float minX = destination[destinationOffset + CENTER_X];
        float minY = destination[destinationOffset + CENTER_Y];
        float minZ = destination[destinationOffset + CENTER_Z];
        float maxX = destination[destinationOffset + MAX_X];
        float maxY = destination[destinationOffset + MAX_Y];
        float maxZ = destination[destinationOffset + MAX_Z];
        float padding = 1f + paddingFraction;
        destination[destinationOffset + CENTER_X] = (minX + maxX) * 0.5f;
        destination[destinationOffset + CENTER_Y] = (minY + maxY) * 0.5f;
        destination[destinationOffset + CENTER_Z] = (minZ + maxZ) * 0.5f;
        destination[destinationOffset + HALF_WIDTH] = (maxX - minX) * 0.5f * padding;
        destination[destinationOffset + HALF_HEIGHT] = (maxY - minY) * 0.5f * padding;
        destination[destinationOffset + HALF_DEPTH] = (maxZ - minZ) * 0.5f * padding;
    }

    /**
     * Scans the deformed page grid and returns the minimum distance at which
     * every sampled point fits inside a 14 degree half-angle view, divided by
     * the given unit scale.
     */
    public float requiredDistanceForMesh(
            float aspectRatio,
            boolean landscape,
            float unitScale,
            float pageCenterX,
            float progress,
            float grabY,
            int direction,
            int verticalSegments
    ) {
        // No destination array is involved; aspectRatio and unitScale are not validated here.
        requireDirection(direction);
        if (!Float.isFinite(pageCenterX)) {
            throw new IllegalArgumentException("centerX must be finite");
        }
        if (verticalSegments < 1) {
            throw new IllegalArgumentException("verticalSegments must be positive");
        }
        progress = clampFinite(progress, "progress");
        grabY = clampFinite(grabY, "grabY");

        float sinPhi = (float) Math.sin(progress * Math.PI);
        // tan(14°) ≈ 0.2493.
        float halfAperture = (float) Math.tan(Math.toRadians(14d));
        // Seeded from NativeProjectionFit with the undeformed page size; the scan below can only
        // raise the result.
        float required = NativeProjectionFit.requiredDistance(
                aspectRatio, landscape, 1f, width, height, 0f
        );
        for (int row = 0; row <= verticalSegments; row++) {
            float v = row / (float) verticalSegments;
            float y = height * (v - 0.5f);
            float rowProgress = rowProgress(v, progress, grabY, sinPhi);
            for (int column = 0; column <= curveSegments; column++) {
                float x = positionXForColumn(column, rowProgress, direction);
                float z = positionZForColumn(column, v, progress, grabY, sinPhi, rowProgress);
                float horizontalAtUnitDistance = Math.abs(x - pageCenterX);
                // Vertical fit: |y| over the slightly narrowed aperture, plus z. Example: height 2
                // and v = 1 give y = 1; with z = 0 this is 1 / (0.2493 * 0.985) ≈ 4.07.
                required = Math.max(required, Math.abs(y) / (halfAperture * 0.985f) + z);
                // Horizontal fit measures x from pageCenterX and widens the aperture by
                // aspectRatio.
                required = Math.max(required, z + horizontalAtUnitDistance
                        / (halfAperture * aspectRatio * 0.985f));
            }
        }
        return (required + 0.004f) / unitScale;
    }

    /** Read-only RG32F texel data; X=curled horizontal distance and Y=z displacement. */
    public FloatBuffer rg32fData() {
        // Each call returns a new read-only view with its own position reset to 0, so readers
        // cannot move each other's position or change the table.
        FloatBuffer view = rg32fData.asReadOnlyBuffer();
        ((Buffer) view).position(0);
        return view;
    }

    public int curveSegments() {
        return curveSegments;
    }

    public int progressSegments() {
        return progressSegments;
    }

    public int uTexelCount() {
        return uTexelCount;
    }

    public int progressTexelCount() {
        return progressTexelCount;
    }

    /**
     * Twice this is the number of floats in rg32fData.
     */
    public int texelCount() {
        return uTexelCount * progressTexelCount;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /**
     * Interpolates the table at the row's lagged progress and then mirrors the result by
     * direction.
     */
    private float positionX(
            float u,
            float v,
            float progress,
            float grabY,
            float sinPhi,
            int direction
    ) {
        float rowProgress = rowProgress(v, progress, grabY, sinPhi);
        return direction * sampleCurveComponent(u, rowProgress, CENTER_X);
    }

    /**
     * z is the table's curl height plus a lift that peaks mid-width near grabY and a drift that
     * grows toward u = 1. centerFocus is 1 at v = grabY and reaches 0 at a distance of 1/1.6 =
     * 0.625. Example: u = 0.5, progress 0.5, v = grabY gives a lift of 1 * 1 * 0.055 = 0.055;
     * drift at u = 1 and progress 1 is 0.004.
     */
    private float positionZ(
            float u,
            float v,
            float progress,
            float grabY,
            float sinPhi
    ) {
        float rowProgress = rowProgress(v, progress, grabY, sinPhi);
        float z = sampleCurveComponent(u, rowProgress, CENTER_Y);
        float centerFocus = 1f - Math.min(1f, Math.abs(v - grabY) * 1.6f);
        z += sampleColumnValue(sinPiU, u) * sinPhi * (0.025f + centerFocus * 0.03f);
        z += smoothStep(u) * 0.004f * progress;
        return z;
    }

    /**
     * The column variants read exact table columns and the cached arrays, avoiding u interpolation
     * for the bounds and distance scans.
     */
    private float positionXForColumn(
            int column,
            float rowProgress,
            int direction
    ) {
        return direction * sampleCurveColumnComponent(column, rowProgress, CENTER_X);
    }

    private float positionZForColumn(
            int column,
            float v,
            float progress,
            float grabY,
            float sinPhi,
            float rowProgress
    ) {
        float z = sampleCurveColumnComponent(column, rowProgress, CENTER_Y);
        float centerFocus = 1f - Math.min(1f, Math.abs(v - grabY) * 1.6f);
        z += sinPiU[column] * sinPhi * (0.025f + centerFocus * 0.03f);
        z += smoothU[column] * 0.004f * progress;
        return z;
    }

    /**
     * Rows away from grabY lag behind. Example: progress 0.5 and |v - grabY| = 0.5 give 0.5 - 0.5
     * * 0.09 * 1 = 0.455; the clamp keeps the result in [0,1].
     */
    private static float rowProgress(float v, float progress, float grabY, float sinPhi) {
        return clamp(progress - Math.abs(v - grabY) * 0.09f * sinPhi);
    }

    /**
     * Bilinear lookup that expects u and progress in [0,1]. Example: 32 segments and u = 0.51 give
     * uScaled 16.32, columns 16 and 17, factor 0.32. At u = 1 both columns clamp to the last one
     * and the factor is 0, so the edge texel is returned exactly. Component 0 or 1 is passed as
     * CENTER_X or CENTER_Y.
     */
    private float sampleCurveComponent(float u, float progress, int component) {
        float uScaled = u * curveSegments;
        int u0 = Math.min(curveSegments, (int) uScaled);
        int u1 = Math.min(curveSegments, u0 + 1);
        float uFactor = uScaled - u0;
        float progressScaled = progress * progressSegments;
        int progress0 = Math.min(progressSegments, (int) progressScaled);
        int progress1 = Math.min(progressSegments, progress0 + 1);

        float c00 = rg32fData.get(texelOffset(progress0, u0) + component);
        float c01 = rg32fData.get(texelOffset(progress0, u1) + component);
        float c10 = rg32fData.get(texelOffset(progress1, u0) + component);
        float c11 = rg32fData.get(texelOffset(progress1, u1) + component);
        return lerp(
                lerp(c00, c01, uFactor),
                lerp(c10, c11, uFactor),
                progressScaled - progress0
        );
    }

    private float sampleCurveColumnComponent(
            int column,
            float progress,
            int component
    ) {
        float progressScaled = progress * progressSegments;
        int progress0 = Math.min(progressSegments, (int) progressScaled);
        int progress1 = Math.min(progressSegments, progress0 + 1);
        return lerp(
                rg32fData.get(texelOffset(progress0, column) + component),
                rg32fData.get(texelOffset(progress1, column) + component),
                progressScaled - progress0
        );
    }

    /**
     * Same clamped two-point interpolation as above, over one per-column array.
     */
    private float sampleColumnValue(float[] values, float u) {
        float scaled = u * curveSegments;
        int u0 = Math.min(curveSegments, (int) scaled);
        int u1 = Math.min(curveSegments, u0 + 1);
        return lerp(values[u0], values[u1], scaled - u0);
    }

    /**
     * Example: with 33 u texels, progress row 2 and column 5 start at (66 + 5) * 2 = 142.
     */
    private int texelOffset(int progressIndex, int uIndex) {
        return (progressIndex * uTexelCount + uIndex) * COMPONENTS_PER_TEXEL;
    }

    /**
     * The angle ramps from 0 to π while progress goes from (1 - u) * 0.34 up by 0.66. The edge at
     * u = 1 starts moving at progress 0 and is flat-over at 0.66; u = 0 starts at 0.34 and reaches
     * π exactly at progress 1.
     */
    private static float angleFor(float u, float progress) {
        float start = 0.34f;
        float end = 1f;
        float value = clamp((progress - (1f - u) * start) / (end - start));
        return smoothStep(value) * (float) Math.PI;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * The finiteness check comes first because clamp would pass NaN through Math.max/Math.min
     * unchanged.
     */
    private static float clampFinite(float value, String name) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
        return clamp(value);
    }

    private static void requireDirection(int direction) {
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("direction must be -1 or 1");
        }
    }

    /**
     * Written as offset > length - required, so the offset is never added to a count; the null
     * test precedes any length access.
     */
    private static void requireTarget(float[] target, int offset, int requiredFloats) {
        if (target == null || offset < 0 || offset > target.length - requiredFloats) {
            throw new IllegalArgumentException("target does not have enough space");
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * 3t² - 2t³ maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends; callers pass
     * values already in [0,1].
     */
    private static float smoothStep(float value) {
        return value * value * (3f - 2f * value);
    }
}
