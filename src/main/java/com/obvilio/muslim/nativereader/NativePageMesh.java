/*
 * Builds a triangle grid of the curled page on the CPU, using the same angle integration, row lag,
 * lift and drift formulas as NativePageDeformationLut but evaluated exactly at each vertex. update
 * recomputes the position grid and then rewrites the interleaved vertex array (position, normal,
 * UV) from it. setDirection rebuilds only the triangle index list, whose winding depends on
 * direction. vertices() and indices() return the internal arrays, which later update and
 * setDirection calls overwrite in place.
 */
package com.obvilio.muslim.nativereader;

/**
 * Direction-specific CPU mesh of a curled page surface, with interleaved
 * position, normal and UV per vertex.
 */
public final class NativePageMesh {
    /**
     * Position xyz, normal xyz, then UV.
     */
    public static final int FLOATS_PER_VERTEX = 8;

    private final int segmentsX;
    private final int segmentsY;
    private final float width;
    private final float height;

    private int direction;
    private final float[] positions;
    private final float[] vertices;
    private final short[] indices;
    /**
     * Largest z written by the last update; it starts at 0, so it is never negative.
     */
    private float maximumZ;

    public NativePageMesh(int segmentsX, int segmentsY, float width, float height, int direction) {
        if (segmentsX < 4 || segmentsY < 1 || width <= 0f || height <= 0f) {
            throw new IllegalArgumentException("invalid mesh dimensions");
        }
        int vertexCount = (segmentsX + 1) * (segmentsY + 1);
        // Example: 64 x 32 segments give 65 * 33 = 2145 vertices.
        if (vertexCount > 65_535) {
            throw new IllegalArgumentException("mesh exceeds unsigned-short index range");
        }
        this.segmentsX = segmentsX;
        this.segmentsY = segmentsY;
        this.width = width;
        this.height = height;
        positions = new float[vertexCount * 3];
        vertices = new float[vertexCount * FLOATS_PER_VERTEX];
        indices = new short[segmentsX * segmentsY * 6];
        // The direction field is still 0 here, so this call always builds the indices; it must run
        // before update, which mirrors x by direction.
        setDirection(direction);
        // Progress 0 makes every angle 0, so the initial mesh is a flat page.
        update(0f, 0.5f);
    }

    public void setDirection(int direction) {
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("direction must be -1 or 1");
        }
        // A built list always ends with a bottom-row vertex index, which is above 0, so a zero
        // last entry means the indices were never built.
        if (this.direction == direction && indices[indices.length - 1] != 0) return;
        this.direction = direction;
        buildIndices();
    }

    public void update(float progress, float grabY) {
        progress = clamp(progress);
        grabY = clamp(grabY);
        float dx = width / segmentsX;
        float sinPhi = (float) Math.sin(progress * Math.PI);
        maximumZ = 0f;
        for (int row = 0; row <= segmentsY; row++) {
            float v = row / (float) segmentsY;
            float verticalDistance = v - grabY;
            float rowProgress = clamp(progress - Math.abs(verticalDistance) * 0.09f * sinPhi);
            float previousAngle = angleFor(0f, rowProgress);
            float horizontal = 0f;
            float z = 0f;
            // Column 0 stays at x = 0 and z = 0 with no lift or drift.
            writePosition(row, 0, 0f, (v - 0.5f) * height, 0f);
            for (int column = 1; column <= segmentsX; column++) {
                float u = column / (float) segmentsX;
                float sampledAngle = angleFor(u, rowProgress);
                // Integrate each segment along the mean of its end angles.
                double midAngle = (previousAngle + sampledAngle) * 0.5f;
                horizontal += (float) Math.cos(midAngle) * dx;
                z += (float) Math.sin(midAngle) * dx;
                // Lift is 0 at both u edges and largest mid-width on rows near grabY; drift grows
                // with u and with progress.
                float centerFocus = 1f - Math.min(1f, Math.abs(verticalDistance) * 1.6f);
                float liftMask = (float) Math.sin(u * Math.PI);
                float lift = liftMask * sinPhi * (0.025f + centerFocus * 0.03f);
                float drift = smoothStep(u) * 0.004f * progress;
                // x is mirrored by direction, and z sums the lift, the curl height and the drift.
                writePosition(row, column, direction * horizontal, height * (v - 0.5f), lift + z + drift);
                previousAngle = sampledAngle;
            }
        }
        // Normals run after the whole grid, because each one reads neighbours in the previous and
        // next rows and columns.
        buildNormalsAndVertices();
    }

    private float angleFor(float u, float progress) {
        float start = 0.34f;
        float end = 1f;
        float value = clamp((progress - (1f - u) * start) / (end - start));
        return smoothStep(value) * (float) Math.PI;
    }

    private void writePosition(int row, int column, float x, float y, float z) {
        int index = vertexIndex(row, column) * 3;
        positions[index] = x;
        positions[index + 1] = y;
        positions[index + 2] = z;
        maximumZ = Math.max(maximumZ, z);
    }

    /**
     * Central differences between clamped neighbours, which become one-sided at the edges. The
     * cross product of the row tangent with the column tangent is multiplied by direction, so a
     * flat page gets +Z either way: with direction -1 the row tangent's x is negative and the
     * multiply restores nz > 0.
     */
    private void buildNormalsAndVertices() {
        for (int row = 0; row <= segmentsY; row++) {
            int previousRow = Math.max(0, row - 1);
            int nextRow = Math.min(segmentsY, row + 1);
            float v = row / (float) segmentsY;
            for (int column = 0; column <= segmentsX; column++) {
                int previousColumn = Math.max(0, column - 1);
                int nextColumn = Math.min(segmentsX, column + 1);
                int vertex = vertexIndex(row, column);
                int left = vertexIndex(row, previousColumn) * 3;
                int right = vertexIndex(row, nextColumn) * 3;
                int bottom = vertexIndex(previousRow, column) * 3;
                int top = vertexIndex(nextRow, column) * 3;

                float ux = positions[right] - positions[left];
                float uy = positions[right + 1] - positions[left + 1];
                float uz = positions[right + 2] - positions[left + 2];
                float vx = positions[top] - positions[bottom];
                float vy = positions[top + 1] - positions[bottom + 1];
                float vz = positions[top + 2] - positions[bottom + 2];
                float nx = (uy * vz - uz * vy) * direction;
                float ny = (uz * vx - ux * vz) * direction;
                float nz = (ux * vy - uy * vx) * direction;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (length > 1e-6f && Float.isFinite(length)) {
                    nx /= length;
                    ny /= length;
                    nz /= length;
                } else {
                    nx = 0f;
                    ny = 0f;
                    nz = 1f;
                }

                int output = vertex * FLOATS_PER_VERTEX;
                int position = vertex * 3;
                vertices[output] = positions[position];
                vertices[output + 1] = positions[position + 1];
                vertices[output + 2] = positions[position + 2];
                vertices[output + 3] = nx;
                vertices[output + 4] = ny;
                vertices[output + 5] = nz;
                // UVs come from grid position, not from the deformed position.
                vertices[output + 6] = column / (float) segmentsX;
                vertices[output + 7] = v;
            }
        }
    }

    /**
     * Two triangles per cell, with their winding swapped for direction -1 so the facing survives
     * the x mirror. Indices above 32767 wrap negative in the signed short but keep the same 16
     * bits when read as unsigned.
     */
    private void buildIndices() {
        int index = 0;
        for (int row = 0; row < segmentsY; row++) {
            for (int column = 0; column < segmentsX; column++) {
                short topLeft = (short) vertexIndex(row, column);
                short topRight = (short) vertexIndex(row, column + 1);
                short bottomLeft = (short) vertexIndex(row + 1, column);
                short bottomRight = (short) vertexIndex(row + 1, column + 1);
                if (direction > 0) {
                    indices[index++] = topLeft;
                    indices[index++] = topRight;
                    indices[index++] = bottomLeft;
                    indices[index++] = topRight;
                    indices[index++] = bottomRight;
                    indices[index++] = bottomLeft;
                } else {
                    indices[index++] = topLeft;
                    indices[index++] = bottomLeft;
                    indices[index++] = topRight;
                    indices[index++] = topRight;
                    indices[index++] = bottomLeft;
                    indices[index++] = bottomRight;
                }
            }
        }
    }

    /**
     * Row-major: each row holds segmentsX + 1 vertices.
     */
    private int vertexIndex(int row, int column) {
        return row * (segmentsX + 1) + column;
    }

    public float[] vertices() {
        return vertices;
    }

    public short[] indices() {
        return indices;
    }

    public int vertexCount() {
        return (segmentsX + 1) * (segmentsY + 1);
    }

    public int indexCount() {
        return indices.length;
    }

    public int direction() {
        return direction;
    }

    public float maximumZ() {
        return maximumZ;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float smoothStep(float value) {
        return value * value * (3f - 2f * value);
    }
}
