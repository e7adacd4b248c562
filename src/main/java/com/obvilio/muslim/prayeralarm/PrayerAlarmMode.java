/*
 * Parses a stored alarm mode string into three flags and writes them back as pipe-joined lowercase
 * or underscore-joined uppercase text. Input is case-insensitive and may separate values with |,
 * _, +, comma or space. Unknown tokens are ignored, and a result with all flags off becomes
 * visual-only. Every helper parses first, so each accepts any of these stored forms.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.Locale;

/** Parser for persisted modes; old single values remain compatible. */
public final class PrayerAlarmMode {

    public static final String VISUAL = "visual";
    public static final String VIBRATION = "vibration";
    public static final String ADHAN = "adhan";

    private PrayerAlarmMode() {
    }

    public static final class Flags {
        public final boolean visual;
        public final boolean vibration;
        public final boolean adhan;

        public Flags(boolean visual, boolean vibration, boolean adhan) {
            // Keeps the invariant that at least one flag is on. For example, (false, false, false)
            // becomes visual-only.
            if (!visual && !vibration && !adhan) visual = true;
            this.visual = visual;
            this.vibration = vibration;
            this.adhan = adhan;
        }

        public Flags withoutAdhan() {
            return new Flags(visual, vibration, false);
        }

        /**
         * Order is fixed as visual, vibration, adhan; vibration plus adhan encodes as
         * "vibration|adhan".
         */
        public String encode() {
            StringBuilder out = new StringBuilder(32);
            if (visual) append(out, VISUAL);
            if (vibration) append(out, VIBRATION);
            if (adhan) append(out, ADHAN);
            return out.length() == 0 ? VISUAL : out.toString();
        }

        /** Uppercase, underscore-joined stored form. */
        public String toStored() {
            // For example, vibration plus adhan gives "VIBRATION_ADHAN", which parse reads back
            // because '_' is treated as a separator.
            StringBuilder out = new StringBuilder(40);
            if (visual) append(out, '_', "VISUAL");
            if (vibration) append(out, '_', "VIBRATION");
            if (adhan) append(out, '_', "ADHAN");
            return out.length() == 0 ? "VISUAL" : out.toString();
        }

        private static void append(StringBuilder out, String value) {
            if (out.length() > 0) out.append('|');
            out.append(value);
        }

        private static void append(StringBuilder out, char separator, String value) {
            if (out.length() > 0) out.append(separator);
            out.append(value);
        }
    }

    public static Flags parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return new Flags(true, false, false);
        // For example, " Vibration+ADHAN " becomes "vibration|adhan" before splitting.
        String normalized = raw.trim().toLowerCase(Locale.ROOT)
                .replace('_', '|').replace('+', '|').replace(',', '|').replace(' ', '|');
        boolean visual = false;
        boolean vibration = false;
        boolean adhan = false;
        for (String token : normalized.split("\\|")) {
            // Empty tokens from doubled separators are skipped. Unrecognised tokens set nothing,
            // so "sound" alone ends up visual-only.
            if (token.isEmpty()) continue;
            if (VISUAL.equals(token)) visual = true;
            else if (VIBRATION.equals(token)) vibration = true;
            else if (ADHAN.equals(token)) adhan = true;
        }
        return new Flags(visual, vibration, adhan);
    }

    public static String sanitize(String raw) {
        return parse(raw).encode();
    }

    public static boolean vibrates(String raw) {
        return parse(raw).vibration;
    }

    public static boolean playsAdhan(String raw) {
        return parse(raw).adhan;
    }

    public static boolean showsVisual(String raw) {
        return parse(raw).visual;
    }

    /**
     * Removing Adhan from "adhan" leaves every flag off, so the constructor turns it into
     * "visual".
     */
    public static String stripAdhan(String raw) {
        return parse(raw).withoutAdhan().encode();
    }
}
