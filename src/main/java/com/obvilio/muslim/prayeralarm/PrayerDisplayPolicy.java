/*
 * Turns loosely typed display settings (language, audience, reminder consent) into a small closed
 * set of values, falling back to "system", "general" and false. The normalizing readers (language,
 * audience, remindersAllowed) trim and lowercase; the isStored checks accept only exact,
 * already-normalized strings. storedDisplay and readStored build sanitized values from JSON, while
 * validStoredPreferences rejects any stored object whose shape or values are not exactly right.
 * The remaining helpers decide the Jumuah label, join a ring title and recognize prayer keys.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class PrayerDisplayPolicy {
    static final String LANGUAGE_SYSTEM = "system";
    static final String AUDIENCE_GENERAL = "general";
    static final String AUDIENCE_ADULT_MALE = "adult-male";
    static final String AUDIENCE_ADULT_FEMALE = "adult-female";
    static final String AUDIENCE_CHILD = "child";

    private PrayerDisplayPolicy() {
    }

    /**
     * Any non-String, including null, gives "system"; " EN " becomes "en", and "de" falls back to
     * "system".
     */
    static String language(Object value) {
        if (!(value instanceof String)) return LANGUAGE_SYSTEM;
        final String normalized = ((String) value).trim().toLowerCase(Locale.ROOT);
        return "fr".equals(normalized) || "en".equals(normalized) || "ar".equals(normalized)
                ? normalized
                : LANGUAGE_SYSTEM;
    }

    /**
     * Exact match only, so "EN" or " en" is rejected here though language() would accept it.
     */
    static boolean isStoredLanguage(String value) {
        return LANGUAGE_SYSTEM.equals(value) || "fr".equals(value) || "en".equals(value) || "ar".equals(value);
    }

    /**
     * Same normalization as language(): " Child " becomes "child", and an unknown or non-String
     * value becomes "general".
     */
    static String audience(Object value) {
        if (!(value instanceof String)) return AUDIENCE_GENERAL;
        final String normalized = ((String) value).trim().toLowerCase(Locale.ROOT);
        return isStoredAudience(normalized) ? normalized : AUDIENCE_GENERAL;
    }

    static boolean isStoredAudience(String value) {
        return AUDIENCE_GENERAL.equals(value)
                || AUDIENCE_ADULT_MALE.equals(value)
                || AUDIENCE_ADULT_FEMALE.equals(value)
                || AUDIENCE_CHILD.equals(value);
    }

    static boolean remindersAllowed(Object value) {
        // Consent must come from an explicit native boolean. String/number truthiness is never accepted.
        return Boolean.TRUE.equals(value);
    }

    /**
     * Gives null for "system" and for any value isStoredLanguage rejects, so only "fr", "en" and
     * "ar" produce a Locale.
     */
    static Locale locale(String language) {
        return isStoredLanguage(language) && !LANGUAGE_SYSTEM.equals(language)
                ? new Locale(language)
                : null;
    }

    /**
     * All three must hold: dhuhr on Calendar.FRIDAY for "adult-female" is false; localDay is
     * compared with Calendar's day-of-week constants.
     */
    static boolean showsJumuah(String prayerKey, int localDay, String audience) {
        return "dhuhr".equals(prayerKey)
                && localDay == Calendar.FRIDAY
                && AUDIENCE_ADULT_MALE.equals(audience);
    }

    /**
     * A null or empty sublabel returns the prayer name alone; ("Dhuhr", "Jumuah", false) gives
     * "Dhuhr · Jumuah", and Arabic uses an em dash instead.
     */
    static String ringTitle(String prayerName, String sublabel, boolean arabic) {
        final String safePrayer = prayerName == null ? "" : prayerName;
        if (sublabel == null || sublabel.isEmpty()) return safePrayer;
        return safePrayer + (arabic ? " — " : " · ") + sublabel;
    }

    /**
     * A null source still yields all three keys with the defaults system, general and false.
     */
    static JSONObject storedDisplay(JSONObject source) throws JSONException {
        final JSONObject display = new JSONObject();
        display.put("language", language(source == null ? null : source.opt("language")));
        display.put("audience", audience(source == null ? null : source.opt("audience")));
        display.put("reminders", remindersAllowed(source == null ? null : source.opt("reminders")));
        return display;
    }

    /**
     * Needs the four base keys plus, optionally, "display", and no other key; display must hold
     * exactly three keys, and a reminders value of the string "true" fails.
     */
    static boolean validStoredPreferences(JSONObject json) {
        if (json == null) return false;
        for (final String key : new String[] {"alarm_enabled", "status_enabled", "mode", "fajr_strong"}) {
            if (!json.has(key)) return false;
        }
        if (!json.has("display")) return json.length() == 4;
        if (json.length() != 5) return false;
        final Object value = json.opt("display");
        if (!(value instanceof JSONObject)) return false;
        final JSONObject display = (JSONObject) value;
        return display.length() == 3
                && display.opt("language") instanceof String
                && isStoredLanguage((String) display.opt("language"))
                && display.opt("audience") instanceof String
                && isStoredAudience((String) display.opt("audience"))
                && display.opt("reminders") instanceof Boolean;
    }

    /**
     * Lenient reader: a missing or non-object display gives defaults, and each field is normalized
     * on its own.
     */
    static Stored readStored(JSONObject preferences) {
        final JSONObject display = preferences == null ? null : preferences.optJSONObject("display");
        return display == null
                ? new Stored(LANGUAGE_SYSTEM, AUDIENCE_GENERAL, false)
                : new Stored(
                        language(display.opt("language")),
                        audience(display.opt("audience")),
                        remindersAllowed(display.opt("reminders")));
    }

    /**
     * Lowercase exact keys only; "Fajr" is not accepted.
     */
    static boolean isPrayerKey(String value) {
        return "fajr".equals(value)
                || "dhuhr".equals(value)
                || "asr".equals(value)
                || "maghrib".equals(value)
                || "isha".equals(value);
    }

    /**
     * Immutable holder of normalized display values.
     */
    static final class Stored {
        final String language;
        final String audience;
        final boolean reminders;

        Stored(String language, String audience, boolean reminders) {
            this.language = language;
            this.audience = audience;
            this.reminders = reminders;
        }
    }
}
