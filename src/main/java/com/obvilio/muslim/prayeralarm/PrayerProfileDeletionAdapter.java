package com.obvilio.muslim.prayeralarm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Native-only destructive profile deletion operations. */
public final class PrayerProfileDeletionAdapter {

    private final Context context;
    private final PrayerAlarmStore alarms;
    private final PrayerStatusStore status;

    public PrayerProfileDeletionAdapter(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("context");
        }
        // Holds only the application context, so the adapter never keeps an Activity alive.
        this.context = appContext.getApplicationContext();
        this.alarms = new PrayerAlarmStore(this.context);
        this.status = new PrayerStatusStore(this.context);
    }

    /** Revokes the profile in the alarm store. */
    public void revokeProfile(String profileId) throws PrayerAlarmStore.StoreException {
        alarms.revokeProfile(profileId);
    }

    /** Stop every visible or audible surface owned by the profile. */
    public void stopRuntimeForProfile(String profileId) throws PrayerStatusStore.StoreException {
        PrayerRingingService.stopExactProfile(context, profileId);
        PrayerStatusNotifier.suspendOpaqueV3ForProfile(context, profileId);
    }

    /** Remove exact-alarm intents for every generation recorded for the profile. */
    public void cancelPendingIntentsForProfile(String profileId) throws PrayerAlarmStore.StoreException {
        // Stops at the first generation that fails to cancel and reports a storage failure. Later
        // generations are left as they are, so a retry walks the whole list again.
        for (String generationId : alarms.readProfileGenerations(profileId)) {
            if (!AlarmScheduler.cancelOpaqueExact(context, generationId)) {
                throw new PrayerAlarmStore.StoreException(
                        PrayerAlarmStore.Error.STORAGE_FAILURE);
            }
        }
    }

    /** Purge the revoked profile from the alarm store. */
    public void purgeAlarmStoreForProfile(String profileId) throws PrayerAlarmStore.StoreException {
        alarms.purgeRevokedProfile(profileId);
    }

    /** Suspend the profile's status notification, then invalidate its status facts. */
    public void purgeStatusStoreForProfile(String profileId) throws PrayerStatusStore.StoreException {
        PrayerStatusNotifier.suspendOpaqueV3ForProfile(context, profileId);
        status.invalidateProfile(profileId);
    }

    /** Sorted union of the profile ids known to the alarm and status stores. */
    public List<String> listProfileIdsForNativeDeletion()
            throws PrayerAlarmStore.StoreException, PrayerStatusStore.StoreException {
        // The TreeSet drops ids that appear in both stores and sorts the result. The returned list
        // is read-only.
        final Set<String> ids = new TreeSet<>(alarms.listProfileIdsForNativeDeletion());
        ids.addAll(status.listProfileIdsForNativeDeletion());
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }
}
