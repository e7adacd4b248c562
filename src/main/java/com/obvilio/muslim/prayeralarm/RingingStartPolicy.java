package com.obvilio.muslim.prayeralarm;

/**
 * قرار بدء تنبيه الأذان: خدمة أمامية أو مسار مخفَّف حين يغيب إذن
 * الإشعارات أو لا يُسمح بالخدمة أو تكون القناة مفقودة أو صامتة.
 */
final class RingingStartPolicy {
    private RingingStartPolicy() {}

    enum Decision {
        /** Foreground service starts. */
        START_FGS,
        /** No foreground service. */
        DEGRADED
    }

    /**
     * API 33 adds the runtime notification permission. API 26 adds notification channels.
     */
    static final int SDK_POST_NOTIFICATIONS = 33;
    static final int SDK_CHANNELS = 26;
    static final int IMPORTANCE_NONE = 0;
    /** Channel missing — read as absent. */
    static final int CHANNEL_MISSING = Integer.MIN_VALUE;
    static final int NO_CHANNELS = Integer.MAX_VALUE;

    /**
     * النمط الفعليّ: دون صوت منبّه يُنزَع الأذان من النمط.
     */
    static String effectiveMode(String paMode, boolean hasAlarmSound) {
        String mode = PrayerAlarmMode.sanitize(paMode);
        // Adhan needs an alarm sound. Without one, stripAdhan keeps the rest of the mode.
        if (PrayerAlarmMode.playsAdhan(mode) && !hasAlarmSound) {
            mode = PrayerAlarmMode.stripAdhan(mode);
        }
        return mode;
    }

    /** اسم القناة الفعليّ للنمط الفعليّ. */
    static String effectiveChannel(String paMode, boolean hasAlarmSound, boolean hasAdhan, boolean vibrate) {
        String mode = effectiveMode(paMode, hasAlarmSound);
        // A vibrating channel needs both the mode to vibrate and the vibrate setting on.
        return NotificationChannels.forMode(mode, hasAdhan, PrayerAlarmMode.vibrates(mode) && vibrate);
    }

    /**
     * مسار مخفَّف عند غياب إذن الإشعارات (33+)، أو عدم السماح بالخدمة، أو قناة
     * مفقودة أو بأهمية صفرية (26+).
    */
    static Decision decide(int sdkInt, boolean serviceAllowed, boolean postNotificationsGranted, int channelImportance) {
        // Each check is gated by its own SDK level. Below 33 the permission flag is ignored, and
        // below 26 channel importance is ignored.
        if (sdkInt >= SDK_POST_NOTIFICATIONS && !postNotificationsGranted) return Decision.DEGRADED;
        if (!serviceAllowed) return Decision.DEGRADED;
        if (sdkInt >= SDK_CHANNELS
                && (channelImportance == CHANNEL_MISSING || channelImportance == IMPORTANCE_NONE)) {
            return Decision.DEGRADED;
        }
        return Decision.START_FGS;
    }
}
