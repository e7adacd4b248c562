package com.obvilio.muslim.prayeralarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Chooses reminder entries by prayer and audience.
 */
final class ReminderPickPolicy {

    static final int NONE = -1;

    private ReminderPickPolicy() {
    }

    /** Match one exact whitespace-delimited audience token, never a substring. */
    static boolean audienceMatches(String entryAudience, String audience) {
        if (entryAudience == null || audience == null) {
            return false;
        }
        // Trimming first keeps leading whitespace from producing an empty token. "adult child"
        // matches "child", while "children" does not.
        return Arrays.asList(entryAudience.trim().split("\\s+"))
                .contains(audience);
    }

    /**
     * Indices of reminders usable for the given prayer and audience.  The
     * child audience draws only from child entries; other audiences draw from
     * the prayer's own entries and general entries.
     */
    static List<Integer> candidates(
            String[] typeKeys,
            String[] entryAudiences,
            String prayerKey,
            String audience) {
        List<Integer> result = new ArrayList<>();
        // Arrays of different lengths, or a prayer or audience that PrayerDisplayPolicy rejects,
        // yield an empty list.
        if (typeKeys == null
                || entryAudiences == null
                || typeKeys.length != entryAudiences.length
                || !PrayerDisplayPolicy.isPrayerKey(prayerKey)
                || !PrayerDisplayPolicy.isStoredAudience(audience)) {
            return result;
        }
        boolean childPool = "child".equals(audience);
        for (int i = 0; i < typeKeys.length; i++) {
            String type = typeKeys[i];
            boolean category = childPool
                    ? "child".equals(type)
                    : prayerKey.equals(type)
                    || "general".equals(type);
            if (category && audienceMatches(entryAudiences[i], audience)) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Returns NONE for a null or empty list or a null random source.
     */
    static int pick(List<Integer> candidates, int previous, Random random) {
        if (candidates == null || candidates.isEmpty() || random == null) {
            return NONE;
        }
        // Removes previous by value, not by index. With a single candidate the same entry may
        // repeat, and if previous is absent nothing is removed. For [3, 7] with previous 3 the
        // result is 7.
        List<Integer> eligible = new ArrayList<>(candidates);
        if (eligible.size() > 1) {
            eligible.remove(Integer.valueOf(previous));
        }
        return eligible.get(random.nextInt(eligible.size()));
    }

    /** Whether the Fajr lead applies: the prayer is Fajr and the audience matches. */
    static boolean showsFajrLead(String prayerKey, String audiences, String audience) {
        return "fajr".equals(prayerKey) && audienceMatches(audiences, audience);
    }
}
