/*
 * Validates one raw batch of alarm maps into an unmodifiable, ordered list of entries, or rejects
 * the whole batch. The first bad entry throws a ValidationException carrying one of two codes, so
 * a partial list is never returned. Each entry must have exactly the keys id, prayerKey and
 * atMillis, a unique int id, one of five prayer names, and a time after now, within the future
 * limit and strictly later than the previous entry.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Fail-closed validation and ordering for one native alarm generation. */
final class PrayerAlarmOpaqueBatchPolicy {

    static final String BATCH_TOO_LARGE = "ALARM_BATCH_TOO_LARGE";

    static final String ENTRY_INVALID = "ALARM_ENTRY_INVALID";

    /**
     * 3 hours in milliseconds times 1000: 10,800,000,000 ms, that is 3,000 hours or 125 days
     * ahead.
     */
    static final long MAX_FUTURE_MILLIS = 3L * 60L * 60L * 1000L * 1000L;

    private static final Set<String> EXACT_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("id", "prayerKey", "atMillis")));

    private PrayerAlarmOpaqueBatchPolicy() {
    }

    static List<Entry> normalize(
            List<Map<String, Object>> rawEntries,
            long nowMillis,
            int maxEntries) throws ValidationException {
        // A null or empty batch, a cap below 1, or more entries than the cap all report
        // BATCH_TOO_LARGE.
        if (rawEntries == null || maxEntries < 1 || rawEntries.isEmpty()
                || rawEntries.size() > maxEntries) {
            throw new ValidationException(BATCH_TOO_LARGE);
        }

        // Clamps instead of adding when now is close to Long.MAX_VALUE, so the sum cannot overflow
        // into a negative limit.
        long futureLimit = nowMillis > Long.MAX_VALUE - MAX_FUTURE_MILLIS
                ? Long.MAX_VALUE
                : nowMillis + MAX_FUTURE_MILLIS;
        List<Entry> out = new ArrayList<>(rawEntries.size());
        Set<Integer> ids = new HashSet<>();
        // Starting at Long.MIN_VALUE lets the first entry pass the ordering check.
        long previousAt = Long.MIN_VALUE;
        for (Map<String, Object> source : rawEntries) {
            // The key set must match exactly, so both an extra key and a missing key fail.
            if (source == null || !EXACT_KEYS.equals(source.keySet())) {
                throw new ValidationException(ENTRY_INVALID);
            }
            // Numbers are accepted only as Integer or Long; a Double or String id or time makes
            // the helper return null and the entry is rejected.
            Integer id = exactInteger(source.get("id"));
            Long atMillis = exactLong(source.get("atMillis"));
            Object prayerRaw = source.get("prayerKey");
            if (id == null || atMillis == null || !(prayerRaw instanceof String)) {
                throw new ValidationException(ENTRY_INVALID);
            }
            // Lower-casing lets "Fajr" pass and be stored as "fajr".
            String prayerKey = ((String) prayerRaw).toLowerCase(Locale.ROOT);
            // ids.add returns false on a repeated id. Equal times also fail: with now 1000,
            // entries at 2000 and 2000 reject the second.
            if (!ids.add(id) || !isPrayerKey(prayerKey) || atMillis <= nowMillis
                    || atMillis > futureLimit || atMillis <= previousAt) {
                throw new ValidationException(ENTRY_INVALID);
            }
            previousAt = atMillis;
            out.add(new Entry(id, prayerKey, atMillis));
        }
        return Collections.unmodifiableList(out);
    }

    private static Integer exactInteger(Object value) {
        if (value instanceof Integer) return (Integer) value;
        if (!(value instanceof Long)) return null;
        long longValue = (Long) value;
        // A Long within int range narrows exactly; 2147483648L is out of range and yields null.
        return longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE
                ? null
                : (int) longValue;
    }

    private static Long exactLong(Object value) {
        if (value instanceof Integer) return ((Integer) value).longValue();
        if (value instanceof Long) return (Long) value;
        return null;
    }

    private static boolean isPrayerKey(String prayerKey) {
        return "fajr".equals(prayerKey) || "dhuhr".equals(prayerKey)
                || "asr".equals(prayerKey) || "maghrib".equals(prayerKey)
                || "isha".equals(prayerKey);
    }

    /**
     * The constructor is private, so entries exist only after normalize has validated them.
     */
    static final class Entry {
        private final int id;
        private final String prayerKey;
        private final long atMillis;

        private Entry(int id, String prayerKey, long atMillis) {
            this.id = id;
            this.prayerKey = prayerKey;
            this.atMillis = atMillis;
        }

        int getId() {
            return id;
        }

        String getPrayerKey() {
            return prayerKey;
        }

        long getAtMillis() {
            return atMillis;
        }
    }

    static final class ValidationException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The code is also the exception message, so getCode and getMessage return the same
         * string.
         */
        private final String code;

        private ValidationException(String code) {
            super(code);
            this.code = code;
        }

        String getCode() {
            return code;
        }
    }
}
