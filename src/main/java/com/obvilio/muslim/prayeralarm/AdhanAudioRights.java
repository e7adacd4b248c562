package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvilio.muslim.BuildConfig;
import com.obvilio.muslim.R;

/**
 * Which packaged adhan recording may play. Each recording has one rights record, named after its
 * licence; the user's preferred record (and a separate one for Fajr) is kept in its own
 * preferences file.
 */
public final class AdhanAudioRights {

    static final String REASON_APPROVED = "APPROVED";
    static final String REASON_BUILD_DISABLED = "PACKAGED_AUDIO_DISABLED";
    static final String REASON_UNKNOWN_RIGHTS_ID = "UNKNOWN_RIGHTS_ID";

    private static final String PREFS = "adhan_audio_rights_v1";
    private static final String KEY_PREFERRED = "preferred_rights_id";
    private static final String KEY_PREFERRED_FAJR = "preferred_fajr_rights_id";

    /** Rights ids, index-aligned with {@link #RAW_RESOURCES}; the first is the default. */
    private static final String[] RIGHTS_IDS = {
            "adhan_bysa_aaqib", "adhan_cc0_diafarabe", "adhan_cc0_marylebone"
    };
    private static final int[] RAW_RESOURCES = {
            R.raw.adhan_bysa_aaqib, R.raw.adhan_cc0_diafarabe, R.raw.adhan_cc0_marylebone
    };

    /** The outcome of a rights check; {@code reason} is never null. */
    public static final class Approval {
        public final boolean available;
        public final String reason;
        public final String rightsId;
        public final int rawResourceId;

        private Approval(boolean available, String reason, String rightsId, int rawResourceId) {
            this.available = available;
            this.reason = reason;
            this.rightsId = rightsId;
            this.rawResourceId = rawResourceId;
        }
    }

    private AdhanAudioRights() {
    }

    /** The approval of the preferred recording, or of the default one when none is set. */
    public static Approval inspect(Context context) {
        return inspect(context, preferred(context, KEY_PREFERRED));
    }

    /** The approval of the given rights id; null means the default recording. */
    public static Approval inspect(Context context, String rightsId) {
        if (!BuildConfig.PACKAGED_AUDIO_BUILD_ENABLED) {
            return new Approval(false, REASON_BUILD_DISABLED, null, 0);
        }
        String id = rightsId == null ? RIGHTS_IDS[0] : rightsId;
        for (int i = 0; i < RIGHTS_IDS.length; i++) {
            if (RIGHTS_IDS[i].equals(id)) {
                return new Approval(true, REASON_APPROVED, id, RAW_RESOURCES[i]);
            }
        }
        return new Approval(false, REASON_UNKNOWN_RIGHTS_ID, null, 0);
    }

    /** Fajr uses its own preference when one is set; every other prayer uses the general one. */
    public static Approval inspectForPrayer(Context context, String prayerKey) {
        String fajr = "fajr".equals(prayerKey) ? preferred(context, KEY_PREFERRED_FAJR) : null;
        return fajr != null ? inspect(context, fajr) : inspect(context);
    }

    /** Null or blank clears the preference. */
    public static void setPreferredRightsId(Context context, String rightsId) {
        store(context, KEY_PREFERRED, rightsId);
    }

    public static void setPreferredFajrRightsId(Context context, String rightsId) {
        store(context, KEY_PREFERRED_FAJR, rightsId);
    }

    private static String preferred(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return null;
        try {
            return prefs.getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private static void store(Context context, String key, String rightsId) {
        SharedPreferences prefs = prefs(context);
        if (prefs == null) return;
        if (rightsId == null || rightsId.trim().isEmpty()) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, rightsId.trim()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
