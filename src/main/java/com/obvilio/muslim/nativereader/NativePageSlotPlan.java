/*
 * Records every page slot a landscape spread turn touches: the leaf's visible front and hidden
 * back, the page revealed under it, the stationary half opposite, the spread that remains after
 * the turn, and the mesh direction. NativePageRenderPlan builds left-to-right ledgers through the
 * validating createForRenderPlan and right-to-left ledgers through rtlSpread, then maps them onto
 * screen slots. mirrorU and transformedU combine mesh direction and reading direction to decide
 * texture-coordinate mirroring.
 */
package com.obvilio.muslim.nativereader;

/** Explicit render-slot ledger for native synthetic page turns. */
public final class NativePageSlotPlan {
    public final int sourceVisible;
    public final int leafHidden;
    public final int underSource;
    public final int oppositeStationary;
    public final int resultLeft;
    public final int resultRight;
    public final int meshDirection;

    private NativePageSlotPlan(
        int sourceVisible,
        int leafHidden,
        int underSource,
        int oppositeStationary,
        int resultLeft,
        int resultRight,
        int meshDirection
    ) {
        this.sourceVisible = sourceVisible;
        this.leafHidden = leafHidden;
        this.underSource = underSource;
        this.oppositeStationary = oppositeStationary;
        this.resultLeft = resultLeft;
        this.resultRight = resultRight;
        this.meshDirection = meshDirection;
    }

    /**
     * Leaf faces must be real pages (1 or more); the other slots may be 0 for blank. The mesh
     * direction must be 1 or -1. Any other input throws IllegalArgumentException.
     */
    static NativePageSlotPlan createForRenderPlan(
        int sourceVisible,
        int leafHidden,
        int underSource,
        int oppositeStationary,
        int resultLeft,
        int resultRight,
        int meshDirection
    ) {
        if (sourceVisible < 1 || leafHidden < 1 || underSource < 0 || oppositeStationary < 0
            || resultLeft < 0 || resultRight < 0
            || (meshDirection != -1 && meshDirection != 1)) {
            throw new IllegalArgumentException("invalid render slots");
        }
        return new NativePageSlotPlan(
            sourceVisible,
            leafHidden,
            underSource,
            oppositeStationary,
            resultLeft,
            resultRight,
            meshDirection
        );
    }

    /**
     * Reduces the page to the odd page of its spread plus the page after it, or blank. Forward
     * from 4 of 10: odd page 3, front 4, back 5, under 6, stationary 3, result left 6 and right 5,
     * mesh -1. Backward from 4: front 3, back 2, under 1, stationary 4, result 2|1, mesh 1. A
     * missing neighbour throws IllegalStateException; bad arguments throw
     * IllegalArgumentException.
     */
    public static NativePageSlotPlan rtlSpread(int currentLeft, int direction, int pageCount) {
        if (pageCount < 2 || currentLeft < 1 || currentLeft > pageCount || (direction != -1 && direction != 1)) {
            throw new IllegalArgumentException("invalid spread turn");
        }
        int sourceLeftRecto = (currentLeft & 1) == 0 ? currentLeft - 1 : currentLeft;
        int sourceRightVerso = pageOrBlank(sourceLeftRecto + 1, pageCount);
        if (direction > 0) {
            if (sourceLeftRecto + 2 > pageCount) throw new IllegalStateException("no next spread");
            int resultLeft = sourceLeftRecto + 2;
            return new NativePageSlotPlan(
                sourceRightVerso,
                resultLeft,
                pageOrBlank(sourceLeftRecto + 3, pageCount),
                sourceLeftRecto,
                pageOrBlank(resultLeft + 1, pageCount),
                resultLeft,
                -1
            );
        }
        if (sourceLeftRecto - 2 < 1) throw new IllegalStateException("no previous spread");
        int resultRight = sourceLeftRecto - 1;
        return new NativePageSlotPlan(
            sourceLeftRecto,
            sourceLeftRecto - 1,
            sourceLeftRecto - 2,
            sourceRightVerso,
            resultRight,
            sourceLeftRecto - 2,
            1
        );
    }

    /** Returns whether the U texture coordinate is mirrored for the given mesh and reading direction. */
    public static boolean mirrorU(int meshDirection, boolean rtl) {
        // Mirroring happens exactly when the mesh direction equals the one idle() gives this
        // reading direction: 1 for left-to-right, -1 for right-to-left.
        if (meshDirection != -1 && meshDirection != 1) {
            throw new IllegalArgumentException("mesh direction must be -1 or 1");
        }
        return (rtl && meshDirection < 0) || (!rtl && meshDirection > 0);
    }

    public static float transformedU(float referenceU, int meshDirection, boolean rtl) {
        // Clamping comes before mirroring, so 1.3 becomes 1, or 0 when mirrored; 0.25 mirrored
        // becomes 0.75.
        float clamped = Math.max(0f, Math.min(1f, referenceU));
        return mirrorU(meshDirection, rtl) ? 1f - clamped : clamped;
    }

    private static int pageOrBlank(int page, int pageCount) {
        return page >= 1 && page <= pageCount ? page : 0;
    }
}
