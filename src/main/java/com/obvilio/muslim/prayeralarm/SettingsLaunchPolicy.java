/*
 * Maps each settings target and SDK level to an ordered list of screens, with the dedicated screen
 * first and generic screens after it. launch walks that list and calls a Starter on each screen
 * until one call returns without throwing. It reports which screen opened and whether it was a
 * fallback. On SDK levels where a target's plan is empty, launch returns NOT_REQUIRED.
 */
package com.obvilio.muslim.prayeralarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * خريطة شاشات الإعدادات لكل هدف: الشاشة الخاصّة أوّلاً ثم البدائل العامّة.
 */
final class SettingsLaunchPolicy {
    private SettingsLaunchPolicy() {}

    /** Android SDK levels used by plan. */
    static final int SDK_O = 26;
    static final int SDK_S = 31;
    static final int SDK_UPSIDE_DOWN_CAKE = 34;

    /** Result reason for an empty request. */
    static final String REASON_NOT_REQUIRED = "NOT_REQUIRED";
    /** Failure reason: no candidate screen could be opened. */
    static final String REASON_NO_SETTINGS_ACTIVITY = "NO_SETTINGS_ACTIVITY";

    enum Target {
        EXACT_ALARM,
        FULL_SCREEN_INTENT,
        BATTERY_OPTIMIZATION,
        NOTIFICATIONS,
        APP_DETAILS,
        LOCATION_SOURCE
    }

    enum Screen {
        EXACT_ALARM_ACCESS,
        FULL_SCREEN_INTENT_ACCESS,
        BATTERY_OPTIMIZATION_LIST,
        APP_NOTIFICATIONS,
        APP_DETAILS,
        LOCATION_SOURCE,
        SYSTEM_SETTINGS
    }

    /**
     * Ordered fallback chain: dedicated screens first, generic screens only
     * as fallbacks.
     */
    static List<Screen> plan(Target target, int sdkInt) {
        // Capacity 3 matches the longest chain; a null target yields an empty, unmodifiable list.
        final List<Screen> screens = new ArrayList<>(3);
        if (target == null) return Collections.unmodifiableList(screens);
        switch (target) {
            case EXACT_ALARM:
                // Below SDK_S the plan stays empty, which launch reports as NOT_REQUIRED.
                if (sdkInt >= SDK_S) {
                    screens.add(Screen.EXACT_ALARM_ACCESS);
                    screens.add(Screen.APP_DETAILS);
                }
                break;
            case FULL_SCREEN_INTENT:
                if (sdkInt >= SDK_UPSIDE_DOWN_CAKE) {
                    screens.add(Screen.FULL_SCREEN_INTENT_ACCESS);
                    screens.add(Screen.APP_NOTIFICATIONS);
                    screens.add(Screen.APP_DETAILS);
                }
                break;
            case BATTERY_OPTIMIZATION:
                screens.add(Screen.BATTERY_OPTIMIZATION_LIST);
                screens.add(Screen.APP_DETAILS);
                break;
            case NOTIFICATIONS:
                // Below SDK_O only the app details screen is offered.
                if (sdkInt >= SDK_O) screens.add(Screen.APP_NOTIFICATIONS);
                screens.add(Screen.APP_DETAILS);
                break;
            case APP_DETAILS:
                screens.add(Screen.APP_DETAILS);
                // Application details itself falls back to the general system settings screen.
                screens.add(Screen.SYSTEM_SETTINGS);
                break;
            case LOCATION_SOURCE:
                screens.add(Screen.LOCATION_SOURCE);
                screens.add(Screen.APP_DETAILS);
                break;
            default:
                break;
        }
        return Collections.unmodifiableList(screens);
    }

    /**
     * A start call that throws a RuntimeException counts as this screen failing to open, and
     * launch moves on to the next one.
     */
    interface Starter {
        void start(Screen screen);
    }

    /**
     * Either opened, with the screen and the fallback flag, or not opened, with a reason and a
     * null screen.
     */
    static final class Result {
        final boolean opened;
        final boolean fallback;
        final Screen screen;
        final String reason;

        private Result(boolean opened, boolean fallback, Screen screen, String reason) {
            this.opened = opened;
            this.fallback = fallback;
            this.screen = screen;
            this.reason = reason;
        }

        static Result opened(Screen screen, boolean fallback) {
            return new Result(true, fallback, screen, null);
        }

        static Result notOpened(String reason) {
            return new Result(false, false, null, reason);
        }
    }

    static Result launch(List<Screen> screens, Starter starter) {
        // Checked before the starter, so an empty plan reports NOT_REQUIRED even when the starter
        // is null.
        if (screens == null || screens.isEmpty()) {
            return Result.notOpened(REASON_NOT_REQUIRED);
        }
        if (starter == null) {
            return Result.notOpened(REASON_NO_SETTINGS_ACTIVITY);
        }
        // fallback is true for any index above 0; for example, EXACT_ALARM at SDK 31 whose access
        // screen throws opens APP_DETAILS as opened(APP_DETAILS, true).
        for (int i = 0; i < screens.size(); i++) {
            final Screen screen = screens.get(i);
            try {
                starter.start(screen);
                return Result.opened(screen, i > 0);
            } catch (RuntimeException ignored) {
                // Try the next screen.
            }
        }
        // Reached only when every screen in the list threw.
        return Result.notOpened(REASON_NO_SETTINGS_ACTIVITY);
    }
}
