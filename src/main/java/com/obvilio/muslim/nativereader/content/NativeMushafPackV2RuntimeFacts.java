/*
 * Samples the current wall-clock time, the installed app's version code and the default locale's
 * country into an immutable Snapshot, and checks that snapshot with valid(). The production Source
 * reads these values again on each capture() call. It turns any lookup failure into a neutral
 * value: an empty territory or version code 0. It always flags the clock and territory as
 * unreliable.
 */
package com.obvilio.muslim.nativereader.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Runtime side inputs sampled once for a fail-closed mushaf content decision.
 */
final class NativeMushafPackV2RuntimeFacts {
    static final String REASON_INVALID = "RUNTIME_FACTS_INVALID";
    /**
     * Exactly two uppercase ASCII letters. The same pattern decides which sampled countries are
     * kept and which territories valid() accepts.
     */
    private static final Pattern COUNTRY_TERRITORY = Pattern.compile("^[A-Z]{2}$");

    interface Source {
        Snapshot capture();
    }

    static final class Snapshot {
        private final long nowEpochMs;
        private final boolean reliableClock;
        private final long currentAppVersionCode;
        private final String currentTerritory;
        private final boolean reliableTerritory;

        Snapshot(long nowEpochMs, boolean reliableClock, long currentAppVersionCode,
                 String currentTerritory, boolean reliableTerritory) {
            this.nowEpochMs = nowEpochMs;
            this.reliableClock = reliableClock;
            this.currentAppVersionCode = currentAppVersionCode;
            this.currentTerritory = currentTerritory;
            this.reliableTerritory = reliableTerritory;
        }

        long getNowEpochMs() {
            return nowEpochMs;
        }

        boolean hasReliableClock() {
            return reliableClock;
        }

        long getCurrentAppVersionCode() {
            return currentAppVersionCode;
        }

        String getCurrentTerritory() {
            return currentTerritory;
        }

        boolean hasReliableTerritory() {
            return reliableTerritory;
        }
    }

    private NativeMushafPackV2RuntimeFacts() {
    }

    static Source failClosedProductionSource(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        Context appContext = context.getApplicationContext();
        // Holding the application context rather than a caller's shorter-lived context; the
        // caller's context is used only when getApplicationContext() returns null.
        final Context safeContext = appContext == null ? context : appContext;
        return new Source() {
            @Override
            public Snapshot capture() {
                // Encode unknown/invalid regions as the empty territory.
                String territory = "";
                try {
                    String rawTerritory = Locale.getDefault().getCountry();
                    // ROOT case mapping avoids locale-specific uppercasing. For example, "us"
                    // becomes "US" and is kept, while a numeric region such as "419" or an empty
                    // country fails the pattern and leaves territory empty.
                    String normalized = rawTerritory == null ? "" : rawTerritory.toUpperCase(Locale.ROOT);
                    if (COUNTRY_TERRITORY.matcher(normalized).matches()) {
                        territory = normalized;
                    }
                } catch (RuntimeException ignored) {
                    // Keep the snapshot generic and fail closed.
                }
                long appVersionCode = 0L;
                try {
                    PackageInfo packageInfo = safeContext.getPackageManager().getPackageInfo(
                            safeContext.getPackageName(), 0);
                    appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                    // An unknown version code stays 0 and fails validation.
                }
                // Clock and territory are always marked unreliable here, which is what lets
                // valid() accept the empty territory this source produces.
                return new Snapshot(System.currentTimeMillis(), false, appVersionCode, territory, false);
            }
        };
    }

    /**
     * Time must lie in 0..2^53-1 and the version code in 1..2^53-1, so a version code of 0 from a
     * failed package lookup is rejected. The territory must be two uppercase letters, or empty
     * only when it is not marked reliable. For example, ("", reliable=false) passes, while ("",
     * reliable=true) and ("us", any) fail.
     */
    static boolean valid(Snapshot snapshot) {
        return snapshot != null
                && snapshot.nowEpochMs >= 0L && snapshot.nowEpochMs <= 9007199254740991L
                && snapshot.currentAppVersionCode >= 1L
                && snapshot.currentAppVersionCode <= 9007199254740991L
                && snapshot.currentTerritory != null
                && (COUNTRY_TERRITORY.matcher(snapshot.currentTerritory).matches()
                || (!snapshot.reliableTerritory && snapshot.currentTerritory.isEmpty()));
    }
}
