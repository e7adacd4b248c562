package com.obvilio.muslim.coverscreen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the small next/remain + upcoming-slot bundle the WebView hands off —
 * the only prayer data the cover-screen widget may render.
 *
 * <p>Plain {@code SharedPreferences} on the application context, readable from
 * broadcast receivers started while the process is cold.</p>
 *
 * <p>Beyond the two display fields it carries a bounded timeline of upcoming
 * prayer windows ({@code atMs} = slot start, {@code endMs} = window end).
 * Entries are validated and clamped on both write and read.</p>
 */
public final class CoverScreenSnapshotStore {

    private static final String PREFS = "waqtuna_cover_screen_snapshot";
    private static final String KEY_NEXT_NAME = "next_name";
    private static final String KEY_NEXT_AT_MS = "next_at_ms";
    private static final String KEY_REMAIN_NAME = "remain_name";
    private static final String KEY_WINDOW_END_MS = "window_end_ms";
    private static final String KEY_UPDATED_MS = "updated_ms";
    private static final String KEY_SLOTS = "slots_json";

    /** Upper bound on the persisted slots blob; longer blobs are neither stored nor read. */
    private static final int MAX_SLOTS_JSON_CHARS = 8 * 1024;
    private static final String KEY_ZONE = "zone_id";

    private CoverScreenSnapshotStore() {
    }

    /**
     * Legacy writer retained for bridge compatibility. It records only the two
     * display fields, with no slot timeline and no zone.
     */
    public static void save(Context ctx,
                            String nextName,
                            long nextAtMs,
                            String remainName,
                            long windowEndMs) {
        // Null slots remove any stored timeline and zone, so the widget falls back to these two
        // fields.
        save(ctx, nextName, nextAtMs, remainName, windowEndMs, null);
    }

    /**
     * Persist the bundle from a bridge call: {@code slotsJson} is a JSON array
     * of {@code {name, atMs, endMs}} objects. The full upcoming timeline is
     * stored; the widget derives the prayer that owns "now" from the clock at
     * render time, so the displayed pair rolls over at the boundary even when
     * the WebView never runs again.
     *
     * @return the number of prayer windows kept after validation.
     */
    public static int saveWithSlots(Context ctx,
                                    String nextName,
                                    long nextAtMs,
                                    String remainName,
                                    long windowEndMs,
                                    JSONArray slotsJson) {
        return saveWithSlots(ctx, nextName, nextAtMs, remainName, windowEndMs, slotsJson, null);
    }

    public static int saveWithSlots(Context ctx,
                                    String nextName,
                                    long nextAtMs,
                                    String remainName,
                                    long windowEndMs,
                                    JSONArray slotsJson,
                                    String zoneId) {
        List<CoverScreenSlotSelector.Slot> parsed = new ArrayList<>();
        if (slotsJson != null) {
            // Non-object entries are skipped. Missing fields default to "" and 0, which sanitize
            // then drops.
            for (int i = 0; i < slotsJson.length(); i++) {
                JSONObject o = slotsJson.optJSONObject(i);
                if (o == null) continue;
                parsed.add(new CoverScreenSlotSelector.Slot(
                        o.optString("name", ""),
                        o.optLong("atMs", 0L),
                        o.optLong("endMs", 0L)));
            }
        }
        // Filtered against the save time, so past, malformed, duplicate and far-future windows
        // never reach storage.
        List<CoverScreenSlotSelector.Slot> clean =
                CoverScreenSlotSelector.sanitize(parsed, System.currentTimeMillis());
        save(ctx, nextName, nextAtMs, remainName, windowEndMs, clean,
                CoverScreenSlotSelector.sanitizeZone(zoneId));
        // Counts slots after sanitising, dedup and the cap, not the number sent.
        return clean.size();
    }

    /** Stores the given timeline without a zone. */
    static void save(Context ctx,
                     String nextName,
                     long nextAtMs,
                     String remainName,
                     long windowEndMs,
                     List<CoverScreenSlotSelector.Slot> slots) {
        // An empty zone removes any stored one, so the timeline matches every device zone.
        save(ctx, nextName, nextAtMs, remainName, windowEndMs, slots, "");
    }

    static void save(Context ctx,
                     String nextName,
                     long nextAtMs,
                     String remainName,
                     long windowEndMs,
                     List<CoverScreenSlotSelector.Slot> slots,
                     String zoneId) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_NEXT_NAME, CoverScreenSlotSelector.sanitizeName(nextName));
        // Non-positive times are stored as 0, the absent value fromLegacy checks for.
        e.putLong(KEY_NEXT_AT_MS, nextAtMs <= 0L ? 0L : nextAtMs);
        e.putString(KEY_REMAIN_NAME, CoverScreenSlotSelector.sanitizeName(remainName));
        e.putLong(KEY_WINDOW_END_MS, windowEndMs <= 0L ? 0L : windowEndMs);
        // The save time drives staleness: the snapshot expires seven days after this write.
        e.putLong(KEY_UPDATED_MS, System.currentTimeMillis());
        String encoded = encodeSlots(slots);
        // An empty or oversized timeline removes the key rather than leaving an older timeline in
        // place.
        if (encoded == null) e.remove(KEY_SLOTS);
        else e.putString(KEY_SLOTS, encoded);
        String zone = CoverScreenSlotSelector.sanitizeZone(zoneId);
        if (zone.isEmpty()) e.remove(KEY_ZONE);
        else e.putString(KEY_ZONE, zone);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read straight after sees the new values.
        e.apply();
    }

    /**
     * Every field defaults to empty or 0 when nothing was saved, and an updatedMs of 0 is treated
     * as stale.
     */
    public static Snapshot read(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Snapshot(
                prefs.getString(KEY_NEXT_NAME, ""),
                prefs.getLong(KEY_NEXT_AT_MS, 0L),
                prefs.getString(KEY_REMAIN_NAME, ""),
                prefs.getLong(KEY_WINDOW_END_MS, 0L),
                prefs.getLong(KEY_UPDATED_MS, 0L),
                decodeSlots(prefs.getString(KEY_SLOTS, null)),
                prefs.getString(KEY_ZONE, ""));
    }

    /** Serialise only a clean, bounded timeline; null means "store none". */
    private static String encodeSlots(List<CoverScreenSlotSelector.Slot> slots) {
        if (slots == null || slots.isEmpty()) return null;
        try {
            JSONArray arr = new JSONArray();
            for (CoverScreenSlotSelector.Slot s : slots) {
                JSONObject o = new JSONObject();
                o.put("name", s.name);
                o.put("atMs", s.atMs);
                o.put("endMs", s.endMs);
                arr.put(o);
            }
            String json = arr.toString();
            // Over 8 KiB the whole timeline is dropped, not truncated.
            return json.length() <= MAX_SLOTS_JSON_CHARS ? json : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static List<CoverScreenSlotSelector.Slot> decodeSlots(String json) {
        // Stored slots are bounded again on read. Times are not re-filtered here because select
        // and nextBoundary skip past entries.
        if (json == null || json.isEmpty() || json.length() > MAX_SLOTS_JSON_CHARS) return Collections.emptyList();
        try {
            JSONArray arr = new JSONArray(json);
            List<CoverScreenSlotSelector.Slot> out = new ArrayList<>(arr.length());
            // Only the first MAX_SLOTS entries are read, including non-object entries that are
            // skipped.
            for (int i = 0; i < arr.length() && i < CoverScreenSlotSelector.MAX_SLOTS; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                out.add(new CoverScreenSlotSelector.Slot(
                        CoverScreenSlotSelector.sanitizeName(o.optString("name", "")),
                        o.optLong("atMs", 0L),
                        o.optLong("endMs", 0L)));
            }
            return out;
        } catch (JSONException ignored) {
            // Unparseable JSON reads as no timeline, so effectiveSlots falls back to the legacy
            // fields.
            return Collections.emptyList();
        }
    }

    /**
     * One read of the store. Strings are never null and the zone is already sanitised.
     */
    public static final class Snapshot {
        public final String nextName;
        public final long nextAtMs;
        public final String remainName;
        public final long windowEndAtMs;
        public final long updatedMs;
        final List<CoverScreenSlotSelector.Slot> slots;
        public final String zoneId;

        Snapshot(String nextName,
                 long nextAtMs,
                 String remainName,
                 long windowEndAtMs,
                 long updatedMs,
                 List<CoverScreenSlotSelector.Slot> slots,
                 String zoneId) {
            this.nextName = nextName != null ? nextName : "";
            this.nextAtMs = nextAtMs;
            this.remainName = remainName != null ? remainName : "";
            this.windowEndAtMs = windowEndAtMs;
            this.updatedMs = updatedMs;
            this.slots = slots != null ? slots : Collections.emptyList();
            this.zoneId = CoverScreenSlotSelector.sanitizeZone(zoneId);
        }

        /**
         * The timeline every consumer should select from: the stored slots when
         * a payload wrote them, otherwise the legacy two-field window. Never
         * invents a prayer beyond what the WebView actually supplied.
         */
        List<CoverScreenSlotSelector.Slot> effectiveSlots() {
            // Any stored slot takes precedence, even when every one has passed. The legacy fields
            // are used only when no timeline was stored.
            if (!slots.isEmpty()) return slots;
            return CoverScreenSlotSelector.fromLegacy(nextName, nextAtMs, remainName,
                    windowEndAtMs, updatedMs);
        }

        public boolean hasNext() {
            // Compares with the wall clock at call time and looks at the legacy fields only.
            return nextName.length() > 0 && nextAtMs > System.currentTimeMillis();
        }

        public boolean hasWindowEnd() {
            return remainName.length() > 0 && windowEndAtMs > System.currentTimeMillis();
        }
    }
}
