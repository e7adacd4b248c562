/*
 * Keeps up to eight GL textures of synthetic page bitmaps, keyed by page number, and evicts least
 * recently used ones the caller does not currently need. warm receives the exact page set a frame
 * window needs, such as NativePageRenderPlan.residentWindow. It evicts to make room, uploads
 * missing pages through NativeSyntheticPageBitmapFactory, and checks the result; require then
 * hands out handles during drawing. Every GL call here needs the owning context current on the
 * calling thread. invalidateContext and release both empty the cache; only release deletes the
 * textures.
 */
package com.obvilio.muslim.nativereader;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Owns a strict LRU set of GL_TEXTURE_2D handles for synthetic page slots 0...604.
 *
 * Callers must supply the exact, finite render-slot set for the current and possible next
 * frames; the hard cap is eight textures.
 */
final class NativeSyntheticGpuTextureCache {
    static final int MAX_TEXTURES = 8;

    /**
     * Access-ordered map: get and put move an entry to the newest end but containsKey does not, so
     * iteration starts at the least recently used handle.
     */
    private final LinkedHashMap<Integer, Integer> handles =
        new LinkedHashMap<>(MAX_TEXTURES + 1, 0.75f, true);

    void invalidateContext() {
        // Forget the handles without deleting them.
        handles.clear();
    }

    /** Synchronously uploads and warms every valid slot in a finite required set. */
    void warm(int[] requiredPageNumbers) {
        // The length check runs on the raw array before duplicates are removed, so a request
        // longer than eight fails even if it repeats pages.
        if (requiredPageNumbers == null || requiredPageNumbers.length > MAX_TEXTURES) {
            throw new IllegalArgumentException("synthetic texture window exceeds cache budget");
        }
        LinkedHashSet<Integer> required = new LinkedHashSet<>();
        int missing = 0;
        for (int pageNumber : requiredPageNumbers) {
            validatePageNumber(pageNumber);
            required.add(pageNumber);
        }
        // Example: with eight pages cached and seven required, three of them missing, the limit is
        // five. Three unneeded handles are deleted, oldest first, before the three new pages are
        // uploaded.
        for (int pageNumber : required) {
            if (!handles.containsKey(pageNumber)) missing++;
        }
        // Evict enough non-required handles up front to make room for the missing ones.
        evictNonRequiredUntil(MAX_TEXTURES - missing, required);
        // For pages already present, ensureResident calls get, which marks them as the newest
        // entries.
        for (int pageNumber : required) ensureResident(pageNumber);
        for (int pageNumber : required) {
            if (!handles.containsKey(pageNumber)) {
                throw new IllegalStateException("synthetic texture window is incomplete");
            }
        }
        if (handles.size() > MAX_TEXTURES) {
            throw new IllegalStateException("synthetic texture cache exceeded hard budget");
        }
    }

    /**
     * Uses containsKey, so LRU order is left untouched; an empty array returns true.
     */
    boolean containsAll(int[] requiredPageNumbers) {
        if (requiredPageNumbers == null) return false;
        for (int pageNumber : requiredPageNumbers) if (!handles.containsKey(pageNumber)) return false;
        return true;
    }

    int require(int pageNumber) {
        // Uses get, so each lookup also marks the page as most recently used. Throws if warm did
        // not load the page.
        Integer handle = handles.get(pageNumber);
        if (handle == null || handle <= 0) throw new IllegalStateException("synthetic texture was not preloaded");
        return handle;
    }

    int size() { return handles.size(); }

    /**
     * Deletes every held texture in one call, then empties the map.
     */
    void release() {
        if (handles.isEmpty()) return;
        int[] names = new int[handles.size()];
        int index = 0;
        for (int handle : handles.values()) names[index++] = handle;
        GLES30.glDeleteTextures(names.length, names, 0);
        handles.clear();
    }

    private void ensureResident(int pageNumber) {
        validatePageNumber(pageNumber);
        Integer existing = handles.get(pageNumber);
        if (existing != null) return;
        // Throws when full; the eviction step in warm is what leaves room.
        if (handles.size() >= MAX_TEXTURES) {
            throw new IllegalStateException("synthetic texture cache has no free slot");
        }

        Bitmap bitmap = NativeSyntheticPageBitmapFactory.create(pageNumber);
        int[] names = new int[1];
        try {
            GLES30.glGenTextures(1, names, 0);
            int handle = names[0];
            if (handle <= 0) throw new IllegalStateException("GL_TEXTURE_CREATE_FAILED");
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, handle);
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR
            );
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR
            );
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE
            );
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE
            );
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            // Any pending GL error, including one from the upload, fails the page and lets finally
            // delete its texture.
            int error = GLES30.glGetError();
            if (error != GLES30.GL_NO_ERROR) {
                throw new IllegalStateException("GL_TEXTURE_UPLOAD_FAILED_" + error);
            }
            handles.put(pageNumber, handle);
            // Clearing the name hands ownership to the map; after any earlier failure, finally
            // deletes the new texture.
            names[0] = 0;
        } finally {
            // GL keeps its own copy after texImage2D, so the bitmap is recycled on success and on
            // failure alike.
            bitmap.recycle();
            if (names[0] > 0) GLES30.glDeleteTextures(1, names, 0);
        }
    }

    private void evictNonRequiredUntil(int limit, Set<Integer> required) {
        Iterator<Map.Entry<Integer, Integer>> iterator = handles.entrySet().iterator();
        // Walks from the least recently used entry, skipping required pages and deleting the rest
        // until the size reaches the limit. If only required pages are left above the limit, it
        // throws.
        while (handles.size() > limit && iterator.hasNext()) {
            Map.Entry<Integer, Integer> eldest = iterator.next();
            if (required.contains(eldest.getKey())) continue;
            int[] names = new int[] { eldest.getValue() };
            iterator.remove();
            GLES30.glDeleteTextures(names.length, names, 0);
        }
        if (handles.size() > limit) {
            throw new IllegalStateException("required texture set cannot fit hard budget");
        }
    }

    private static void validatePageNumber(int pageNumber) {
        // Page 0, the blank page, is allowed; the upper bound comes from
        // NativeMushafReaderPolicy.PAGE_COUNT.
        if (pageNumber < 0 || pageNumber > NativeMushafReaderPolicy.PAGE_COUNT) {
            throw new IllegalArgumentException("synthetic page out of range");
        }
    }
}
