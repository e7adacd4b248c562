/*
 * Describes which page textures a native reader frame draws in each slot: a static left half, a
 * static right half and, during a turn, the front and back faces of the moving leaf, with 0
 * meaning the blank page. idle() builds the resting layout for portrait or landscape, in
 * left-to-right or right-to-left order. turn() builds the animated layout; for landscape spreads
 * it gets a slot ledger from ltrSpread or NativePageSlotPlan.rtlSpread and maps it onto left and
 * right by mesh direction. requiredPages() and residentWindow() reduce these plans to the distinct
 * page numbers a texture cache must hold.
 */
package com.obvilio.muslim.nativereader;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Immutable, non-recursive render-slot composition for idle and animated native reader frames. */
public final class NativePageRenderPlan {
    /**
     * True only for plans made by turn(); idle plans leave both moving slots at 0.
     */
    public final boolean turning;
    /**
     * Static slots hold a page number or 0 for the blank page, which requiredPages() still counts
     * as a texture to load.
     */
    public final int staticLeft;
    public final int staticRight;
    public final int movingFront;
    public final int movingBack;
    /**
     * Always 1 or -1. Idle plans use 1 for left-to-right and -1 for right-to-left, while turn
     * plans take it from the turn geometry; NativePageSlotPlan.mirrorU compares it against the
     * reading direction.
     */
    public final int meshDirection;
    /**
     * In a turn plan this is the source page and focusedPageAfterCommit is the target; in an idle
     * plan the two are equal.
     */
    public final int focusedPage;
    public final int focusedPageAfterCommit;

    private NativePageRenderPlan(
        boolean turning,
        int staticLeft,
        int staticRight,
        int movingFront,
        int movingBack,
        int meshDirection,
        int focusedPage,
        int focusedPageAfterCommit
    ) {
        this.turning = turning;
        this.staticLeft = staticLeft;
        this.staticRight = staticRight;
        this.movingFront = movingFront;
        this.movingBack = movingBack;
        this.meshDirection = meshDirection;
        this.focusedPage = focusedPage;
        this.focusedPageAfterCommit = focusedPageAfterCommit;
    }

    /**
     * Throws IllegalArgumentException for a page outside 1..pageCount. In portrait the focused
     * page sits alone on the right for left-to-right and on the left for right-to-left, with a
     * blank page opposite.
     */
    public static NativePageRenderPlan idle(
        int focusedPage,
        int pageCount,
        boolean landscape,
        boolean rtl
    ) {
        validatePage(focusedPage, pageCount);
        if (!landscape) {
            int left = rtl ? focusedPage : 0;
            int right = rtl ? 0 : focusedPage;
            return new NativePageRenderPlan(
                false,
                left,
                right,
                0,
                0,
                rtl ? -1 : 1,
                focusedPage,
                focusedPage
            );
        }

        // Spreads pair pages by parity. Right-to-left puts the odd page on the right and the next
        // page on the left: focus 4 gives right 3 and left 4, and focus 3 in a 3-page book gives
        // right 3 and a blank left. Left-to-right puts page 1 alone on the right, and otherwise
        // puts the even page on the left: focus 5 gives left 4 and right 5.
        int left;
        int right;
        if (rtl) {
            right = (focusedPage & 1) == 0 ? focusedPage - 1 : focusedPage;
            left = pageOrBlank(right + 1, pageCount);
        } else if (focusedPage == 1) {
            left = 0;
            right = 1;
        } else {
            left = (focusedPage & 1) == 0 ? focusedPage : focusedPage - 1;
            right = pageOrBlank(left + 1, pageCount);
        }
        return new NativePageRenderPlan(false, left, right, 0, 0, rtl ? -1 : 1, focusedPage, focusedPage);
    }

    /**
     * The step must be 2 in landscape and 1 in portrait, and both the source and the target
     * (source plus direction times step) must lie in 1..pageCount; otherwise
     * IllegalArgumentException is thrown. A landscape spread with no neighbour in that direction
     * raises IllegalStateException from the spread builder.
     */
    public static NativePageRenderPlan turn(
        int sourcePage,
        int direction,
        int step,
        int pageCount,
        boolean landscape,
        boolean rtl
    ) {
        validatePage(sourcePage, pageCount);
        if (direction != -1 && direction != 1) throw new IllegalArgumentException("delta must be -1 or 1");
        if (step != (landscape ? 2 : 1)) throw new IllegalArgumentException("page step does not match layout");
        int targetPage = sourcePage + direction * step;
        validatePage(targetPage, pageCount);
        if (!landscape) {
            // In portrait a forward turn gets mesh 1 and a backward turn gets -1, with the meaning
            // of direction swapped for right-to-left. The page beyond the target goes in the
            // static slot the mesh points to: left-to-right from 5 to 6 gives mesh 1, right slot
            // 7, front 5 and back 6.
            boolean previous = direction <= 0;
            boolean forward = rtl ? previous : !previous;
            int meshDirection = forward ? 1 : -1;
            int towardTarget = pageOrBlank(targetPage + direction, pageCount);
            int left = meshDirection < 0 ? towardTarget : 0;
            int right = meshDirection > 0 ? towardTarget : 0;
            return new NativePageRenderPlan(
                true,
                left,
                right,
                sourcePage,
                targetPage,
                meshDirection,
                sourcePage,
                targetPage
            );
        }

        NativePageSlotPlan slots = rtl
            ? NativePageSlotPlan.rtlSpread(sourcePage, direction, pageCount)
            : ltrSpread(sourcePage, direction, pageCount);
        // Spread slots map to screen halves by mesh direction: the page under the leaf goes on the
        // side the mesh points to, and the rest of the source spread stays opposite. Left-to-right
        // from page 4 of 10, turning forward, yields left 4, right 7, front 5 and back 6.
        int left = slots.meshDirection < 0 ? slots.underSource : slots.oppositeStationary;
        int right = slots.meshDirection > 0 ? slots.underSource : slots.oppositeStationary;
        return new NativePageRenderPlan(
            true,
            left,
            right,
            slots.sourceVisible,
            slots.leafHidden,
            slots.meshDirection,
            sourcePage,
            targetPage
        );
    }

    /**
     * Collects the slots in the order left, right, front, back, keeping each page once and
     * skipping negatives. Page 0 is kept, so every idle plan includes the blank page: a landscape
     * idle plan at page 4 gives [4, 5, 0].
     */
    public int[] requiredPages() {
        LinkedHashSet<Integer> pages = new LinkedHashSet<>();
        add(pages, staticLeft);
        add(pages, staticRight);
        add(pages, movingFront);
        add(pages, movingBack);
        int[] result = new int[pages.size()];
        Iterator<Integer> iterator = pages.iterator();
        int index = 0;
        while (iterator.hasNext()) result[index++] = iterator.next();
        return result;
    }

    /**
     * Returns the union of the idle plan and both possible turn plans, in that insertion order, so
     * a cache warmed with it can start a turn either way without a new upload. Left-to-right
     * landscape at page 4 of 10 yields 4, 5, 0 from idle, then 7 and 6 from the forward turn, then
     * 2 and 3 from the backward turn: seven pages.
     */
    public static int[] residentWindow(int focusedPage, int pageCount, boolean landscape, boolean rtl) {
        LinkedHashSet<Integer> pages = new LinkedHashSet<>();
        addAll(pages, idle(focusedPage, pageCount, landscape, rtl).requiredPages());
        int step = landscape ? 2 : 1;
        for (int direction : new int[] { -1, 1 }) {
            // Skipping out-of-range targets here keeps turn() from throwing
            // IllegalArgumentException; only the spread builders' IllegalStateException is caught
            // below.
            if (focusedPage + direction * step < 1 || focusedPage + direction * step > pageCount) continue;
            try {
                addAll(
                    pages,
                    turn(focusedPage, direction, step, pageCount, landscape, rtl).requiredPages()
                );
            } catch (IllegalStateException ignored) {
                // No neighbouring spread in this direction; nothing extra to keep resident.
            }
        }
        int[] result = new int[pages.size()];
        int index = 0;
        for (Integer page : pages) result[index++] = page;
        return result;
    }

    /**
     * Finds the current left-to-right spread the same way idle() does, then fills the slot ledger.
     * Forward from spread 4|5 gives front 5, back 6, under 7, stationary 4, result 6|7 and mesh 1.
     * Backward gives front 4, back 3, under 2, stationary 5, result 2|3 and mesh -1. Going
     * backward from 2|3 leaves the under page and the result's left half blank, which matches idle
     * page 1.
     */
    private static NativePageSlotPlan ltrSpread(int page, int direction, int pageCount) {
        int currentLeft;
        int currentRight;
        if (page == 1) {
            currentLeft = 0;
            currentRight = 1;
        } else {
            currentLeft = (page & 1) != 0 ? page - 1 : page;
            currentRight = pageOrBlank(currentLeft + 1, pageCount);
        }
        if (direction > 0) {
            // A blank right slot, or a right slot that is already the last page, means there is no
            // next spread.
            if (currentRight == 0 || currentRight + 1 > pageCount) {
                throw new IllegalStateException("no next spread");
            }
            return NativePageSlotPlan.createForRenderPlan(
                currentRight,
                currentRight + 1,
                pageOrBlank(currentRight + 2, pageCount),
                currentLeft,
                currentRight + 1,
                pageOrBlank(currentRight + 2, pageCount),
                1
            );
        }
        // The lone page-1 spread has a blank left half, so it has no previous spread.
        if (currentLeft == 0 || currentLeft - 1 < 1) throw new IllegalStateException("no previous spread");
        return NativePageSlotPlan.createForRenderPlan(
            currentLeft,
            currentLeft - 1,
            pageOrBlank(currentLeft - 2, pageCount),
            currentRight,
            pageOrBlank(currentLeft - 2, pageCount),
            currentLeft - 1,
            -1
        );
    }

    private static void validatePage(int page, int pageCount) {
        if (pageCount < 1 || page < 1 || page > pageCount) {
            throw new IllegalArgumentException("invalid page range");
        }
    }

    private static void add(Set<Integer> pages, int page) {
        if (page >= 0) pages.add(page);
    }

    private static void addAll(Set<Integer> target, int[] pages) {
        for (int page : pages) add(target, page);
    }

    /**
     * Maps any page outside 1..pageCount to 0, the blank slot, so spreads at either end of the
     * book show a blank half rather than an invalid page.
     */
    private static int pageOrBlank(int page, int pageCount) {
        return page >= 1 && page <= pageCount ? page : 0;
    }
}
