/*
 * Deletes one profile, or every profile, together with its derived data by walking a journaled
 * phase sequence. Each step applies one side effect and then persists the next phase, so after a
 * crash the journal still names the step to redo. Journal holds the durable per-profile entries
 * and the global batch; Effects performs the side effects; CheckpointHook observes each step.
 * Global erase stages a batch of ids, deletes each through the single-profile path, clears the
 * batch, and repeats until enumeration finds nothing, then runs a residue check. All journal
 * writes and per-profile effects run under a lease that is closed in finally, and failures surface
 * as DeletionException.
 */
package com.obvilio.muslim.profileaccess;

import android.content.Context;

import com.obvilio.muslim.ProfileVaultRepository;
import com.obvilio.muslim.ReaderVaultRepository;
import com.obvilio.muslim.prayeralarm.PrayerProfileDeletionAdapter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Runs and recovers the crash-safe profile/data deletion state machine. */
final class ProfileDeletionCoordinator {
	/**
	 * Static, so it serializes global erase calls across every coordinator instance in this class
	 * loader; it does not guard single-profile deletions.
	 */
	private static final Object GLOBAL_ERASE_LOCK = new Object();

	/**
	 * Durable deletion state; the "Exact" methods receive the entry or batch the caller last saw,
	 * and a persisted phase is what recovery resumes from.
	 */
	interface Journal {
		ProfileDeletionJournalPolicy.Entry loadOrStage(ProfileAccessTransactionAuthority.Lease lease,
				String profileId) throws Exception;
		ProfileDeletionJournalPolicy.Entry advanceExact(ProfileAccessTransactionAuthority.Lease lease,
				ProfileDeletionJournalPolicy.Entry expectedBeforePersist) throws Exception;
		void clearExact(ProfileAccessTransactionAuthority.Lease lease,
				ProfileDeletionJournalPolicy.Entry expectedDeleted) throws Exception;
		ProfileDeletionJournalPolicy.Batch loadBatch() throws Exception;
		ProfileDeletionJournalPolicy.Batch stageBatchExact(ProfileAccessTransactionAuthority.Lease lease,
				List<String> snapshot) throws Exception;
		void clearBatchExact(ProfileAccessTransactionAuthority.Lease lease,
				ProfileDeletionJournalPolicy.Batch batch) throws Exception;
		List<String> pendingProfileIds() throws Exception;
	}

	/**
	 * One method per phase. An effect runs before its phase advance is persisted, so a crash in
	 * between reruns it, and implementations must tolerate repeated calls.
	 */
	interface Effects {
		void tombstoneCredentialAndPurgeThrottle(ProfileAccessTransactionAuthority.Lease lease,
				String profileId) throws Exception;
		void revokePrayerAlarms(String profileId) throws Exception;
		void stopRuntimeEffects(String profileId) throws Exception;
		void cancelPrayerPendingIntents(String profileId) throws Exception;
		void purgePrayerAlarmStore(String profileId) throws Exception;
		void purgePrayerStatusStore(String profileId) throws Exception;
		void purgeReaderVault(String profileId) throws Exception;
		void deleteProfileVaultLast(String profileId) throws Exception;
		List<String> listProfileIds() throws Exception;

		/** Fail closed for records that the normal enumerators cannot see. */
		void requireNoUnenumeratedResidues() throws Exception;
	}

	/** Crash simulation and ordering observation point. */
	interface CheckpointHook {
		/**
		 * Called synchronously inside the callers' try blocks, so anything it throws aborts the
		 * step and is reported as a DeletionException.
		 */
		void hit(Checkpoint checkpoint);
	}

	/**
	 * EFFECT checkpoints fire after a side effect but before the journal advance; JOURNAL
	 * checkpoints fire after the new phase is persisted.
	 */
	enum Checkpoint {
		AFTER_STAGE,
		AFTER_CREDENTIAL_EFFECT,
		AFTER_CREDENTIAL_JOURNAL,
		AFTER_ALARM_REVOCATION_EFFECT,
		AFTER_ALARM_REVOCATION_JOURNAL,
		AFTER_RUNTIME_STOP_EFFECT,
		AFTER_RUNTIME_STOP_JOURNAL,
		AFTER_PENDING_CANCEL_EFFECT,
		AFTER_PENDING_CANCEL_JOURNAL,
		AFTER_ALARM_PURGE_EFFECT,
		AFTER_ALARM_PURGE_JOURNAL,
		AFTER_STATUS_PURGE_EFFECT,
		AFTER_STATUS_PURGE_JOURNAL,
		AFTER_READER_PURGE_EFFECT,
		AFTER_READER_PURGE_JOURNAL,
		AFTER_PROFILE_DELETE_EFFECT,
		AFTER_PROFILE_DELETE_JOURNAL,
		AFTER_CLEAR,
		AFTER_BATCH_STAGE,
		AFTER_BATCH_CLEAR
	}

	/**
	 * Only success is a value; every failure is thrown.
	 */
	enum Result {
		COMPLETE
	}

	private final Journal journal;
	private final Effects effects;
	private final CheckpointHook checkpoints;

	/**
	 * Production wiring: the repositories are built from the application context and the
	 * checkpoint hook does nothing.
	 */
	ProfileDeletionCoordinator(Context context) {
		if (context == null) throw new IllegalArgumentException("context");
		Context appContext = context.getApplicationContext();
		journal = new ProfileDeletionJournalRepository(appContext);
		effects = new AndroidEffects(appContext);
		checkpoints = checkpoint -> {};
	}

	/**
	 * Lets callers substitute the journal, effects and hook; nulls are rejected up front rather
	 * than at first use.
	 */
	ProfileDeletionCoordinator(Journal journal, Effects effects, CheckpointHook checkpoints) {
		if (journal == null) throw new IllegalArgumentException("journal");
		if (effects == null) throw new IllegalArgumentException("effects");
		if (checkpoints == null) throw new IllegalArgumentException("checkpoints");
		this.journal = journal;
		this.effects = effects;
		this.checkpoints = checkpoints;
	}

	Result deleteProfileAndDerivedData(String profileId) throws DeletionException {
		// Checked before any lease is taken, so a malformed id gives IllegalArgumentException
		// instead of DeletionException.
		if (!ProfileDeletionJournalPolicy.validProfileId(profileId)) {
			throw new IllegalArgumentException("profileId");
		}
		ProfileAccessTransactionAuthority.Lease lease = acquire(profileId);
		try {
			// Resumes an existing entry or stages a new one, so a rerun after a crash continues
			// from the last persisted phase.
			ProfileDeletionJournalPolicy.Entry entry = journal.loadOrStage(lease, profileId);
			checkpoints.hit(Checkpoint.AFTER_STAGE);
			// A fresh entry starts at STAGED: the credential effect runs, AFTER_CREDENTIAL_EFFECT
			// fires, the advance persists CREDENTIAL_TOMBSTONED, and so on for eight rounds. An
			// entry already at PROFILE_DELETED skips the loop and is only cleared.
			while (entry.phase != ProfileDeletionJournalPolicy.Phase.PROFILE_DELETED) {
				applyExactEffect(lease, entry);
				checkpoints.hit(effectCheckpoint(entry.phase));
				entry = journal.advanceExact(lease, entry);
				checkpoints.hit(journalCheckpoint(entry.phase));
			}
			journal.clearExact(lease, entry);
			checkpoints.hit(Checkpoint.AFTER_CLEAR);
			return Result.COMPLETE;
		} catch (DeletionException e) {
			throw e;
		} catch (Exception e) {
			throw new DeletionException("profile deletion failed closed", e);
		} finally {
			// Released on every path so a failed deletion cannot keep the profile locked.
			lease.close();
		}
	}

	/**
	 * Deletes every locally enumerable profile one by one and independently verifies that no reader or
	 * Android Keystore records remain. Fails closed if a record exists without a stable discoverable id.
	 */
	Result eraseAllProfilesAndDerivedData() throws DeletionException {
		synchronized (GLOBAL_ERASE_LOCK) {
			for (;;) {
				ProfileDeletionJournalPolicy.Batch batch;
				try {
					batch = journal.loadBatch();
				} catch (Exception e) {
					throw new DeletionException("global deletion journal unavailable", e);
				}
				// A non-null batch means an earlier run stopped mid-batch; it is resumed as stored
				// instead of being enumerated again.
				if (batch == null) {
					List<String> targets = collectGlobalTargets();
					if (targets.isEmpty()) {
						requireNoUnenumeratedResidues();
						return Result.COMPLETE;
					}
					// The list is non-empty here, so get(0) is defined; the lease is held only
					// while the batch is written.
					ProfileAccessTransactionAuthority.Lease lease = acquire(targets.get(0));
					try {
						batch = journal.stageBatchExact(lease, targets);
						checkpoints.hit(Checkpoint.AFTER_BATCH_STAGE);
					} catch (Exception e) {
						throw new DeletionException("global deletion stage failed closed", e);
					} finally {
						lease.close();
					}
				}
				// Each deletion takes and releases its own lease; a failure propagates and leaves
				// the batch staged for the next call to resume.
				for (String profileId : batch.profileIds) {
					deleteProfileAndDerivedData(profileId);
				}
				// A fresh lease is needed because every per-profile lease has been closed by now.
				ProfileAccessTransactionAuthority.Lease lease = acquire(batch.profileIds.get(0));
				try {
					journal.clearBatchExact(lease, batch);
					checkpoints.hit(Checkpoint.AFTER_BATCH_CLEAR);
				} catch (Exception e) {
					throw new DeletionException("global deletion completion failed closed", e);
				} finally {
					lease.close();
				}
				// Profiles that appeared during the batch are picked up by looping and staging
				// another batch; only an empty enumeration leads to the residue check.
				if (collectGlobalTargets().isEmpty()) {
					requireNoUnenumeratedResidues();
					return Result.COMPLETE;
				}
			}
		}
	}

	private void requireNoUnenumeratedResidues() throws DeletionException {
		try {
			effects.requireNoUnenumeratedResidues();
		} catch (Exception exception) {
			throw new DeletionException("global deletion residue check failed closed", exception);
		}
	}

	/**
	 * Unites ids the effects can see with ids that still have pending journal entries. For
	 * example, listed [b, a] and pending [a, c] give the sorted set {a, b, c}, which is then
	 * canonicalized and made read-only.
	 */
	private List<String> collectGlobalTargets() throws DeletionException {
		try {
			Set<String> targets = new TreeSet<>(effects.listProfileIds());
			targets.addAll(journal.pendingProfileIds());
			return Collections.unmodifiableList(ProfileDeletionJournalPolicy.canonicalProfileIds(
					new ArrayList<>(targets)));
		} catch (Exception exception) {
			throw new DeletionException("global deletion enumeration failed closed", exception);
		}
	}

	private void applyExactEffect(ProfileAccessTransactionAuthority.Lease lease,
			ProfileDeletionJournalPolicy.Entry entry) throws Exception {
		// Checking before and after the effect means a lease lost during a slow effect fails
		// before the journal advances, so the effect is redone later.
		ProfileAccessTransactionAuthority.requireHeld(lease, entry.profileId);
		switch (entry.phase) {
		case STAGED:
			effects.tombstoneCredentialAndPurgeThrottle(lease, entry.profileId);
			break;
		case CREDENTIAL_TOMBSTONED:
			effects.revokePrayerAlarms(entry.profileId);
			break;
		case ALARMS_REVOKED:
			effects.stopRuntimeEffects(entry.profileId);
			break;
		case RUNTIME_STOPPED:
			effects.cancelPrayerPendingIntents(entry.profileId);
			break;
		case PENDING_INTENTS_CANCELLED:
			effects.purgePrayerAlarmStore(entry.profileId);
			break;
		case ALARMS_PURGED:
			effects.purgePrayerStatusStore(entry.profileId);
			break;
		case STATUS_PURGED:
			effects.purgeReaderVault(entry.profileId);
			break;
		case READER_PURGED:
			effects.deleteProfileVaultLast(entry.profileId);
			break;
		// PROFILE_DELETED lands here; the loop never calls this method with it.
		default:
			throw new IllegalStateException("terminal deletion phase");
		}
		ProfileAccessTransactionAuthority.requireHeld(lease, entry.profileId);
	}

	private static ProfileAccessTransactionAuthority.Lease acquire(String profileId)
			throws DeletionException {
		try {
			return ProfileAccessTransactionAuthority.acquire(profileId);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw new DeletionException("profile deletion interrupted", e);
		} catch (ProfileAccessTransactionDurabilityFence.DurabilityUncertainException
				| RuntimeException e) {
			throw new DeletionException("profile deletion authority unavailable", e);
		}
	}

	/**
	 * Keyed by the phase the effect started from, so STAGED maps to the credential effect.
	 */
	private static Checkpoint effectCheckpoint(ProfileDeletionJournalPolicy.Phase phase) {
		switch (phase) {
		case STAGED:
			return Checkpoint.AFTER_CREDENTIAL_EFFECT;
		case CREDENTIAL_TOMBSTONED:
			return Checkpoint.AFTER_ALARM_REVOCATION_EFFECT;
		case ALARMS_REVOKED:
			return Checkpoint.AFTER_RUNTIME_STOP_EFFECT;
		case RUNTIME_STOPPED:
			return Checkpoint.AFTER_PENDING_CANCEL_EFFECT;
		case PENDING_INTENTS_CANCELLED:
			return Checkpoint.AFTER_ALARM_PURGE_EFFECT;
		case ALARMS_PURGED:
			return Checkpoint.AFTER_STATUS_PURGE_EFFECT;
		case STATUS_PURGED:
			return Checkpoint.AFTER_READER_PURGE_EFFECT;
		case READER_PURGED:
			return Checkpoint.AFTER_PROFILE_DELETE_EFFECT;
		default:
			throw new IllegalStateException("terminal deletion phase");
		}
	}

	/**
	 * Keyed by the phase after the advance, so STAGED is invalid here and PROFILE_DELETED is
	 * valid.
	 */
	private static Checkpoint journalCheckpoint(ProfileDeletionJournalPolicy.Phase phase) {
		switch (phase) {
		case CREDENTIAL_TOMBSTONED:
			return Checkpoint.AFTER_CREDENTIAL_JOURNAL;
		case ALARMS_REVOKED:
			return Checkpoint.AFTER_ALARM_REVOCATION_JOURNAL;
		case RUNTIME_STOPPED:
			return Checkpoint.AFTER_RUNTIME_STOP_JOURNAL;
		case PENDING_INTENTS_CANCELLED:
			return Checkpoint.AFTER_PENDING_CANCEL_JOURNAL;
		case ALARMS_PURGED:
			return Checkpoint.AFTER_ALARM_PURGE_JOURNAL;
		case STATUS_PURGED:
			return Checkpoint.AFTER_STATUS_PURGE_JOURNAL;
		case READER_PURGED:
			return Checkpoint.AFTER_READER_PURGE_JOURNAL;
		case PROFILE_DELETED:
			return Checkpoint.AFTER_PROFILE_DELETE_JOURNAL;
		default:
			throw new IllegalStateException("invalid durable deletion phase");
		}
	}

	/**
	 * Checked wrapper that keeps the original failure as its cause.
	 */
	static final class DeletionException extends Exception {
		private static final long serialVersionUID = 1L;

		DeletionException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final class AndroidEffects implements Effects {
		private final Context context;
		private final ProfileCredentialRepository credentials;
		private final ProfileThrottleCoordinatedAdapter throttle;
		private final PrayerProfileDeletionAdapter prayer;
		private final ReaderVaultRepository reader;
		private final ProfileVaultRepository profiles;
		private final ProfileDeletionResidueGate residueGate;

		AndroidEffects(Context context) {
			this.context = context;
			credentials = new ProfileCredentialRepository(context);
			throttle = new ProfileThrottleCoordinatedAdapter(context);
			prayer = new PrayerProfileDeletionAdapter(context);
			reader = new ReaderVaultRepository(context);
			profiles = new ProfileVaultRepository(context);
			residueGate = new ProfileDeletionResidueGate(context);
		}

		@Override
		public void tombstoneCredentialAndPurgeThrottle(ProfileAccessTransactionAuthority.Lease lease,
				String profileId) throws Exception {
			// One key store instance serves the tombstone and both throttle purges; the receipt
			// from the tombstone is passed to each purge, so the PIN and then RECOVERY purges run
			// only after a tombstone exists.
			KeyStore store = loadAndroidKeyStore();
			ProfileAccessCredentialTombstoneAuthority.Receipt receipt =
					credentials.ensureDeletionTombstone(lease, store, profileId);
			throttle.purgeAfterTombstone(lease, store, profileId,
					ProfileThrottleRecordPolicy.ProofDomain.PIN, receipt);
			throttle.purgeAfterTombstone(lease, store, profileId,
					ProfileThrottleRecordPolicy.ProofDomain.RECOVERY, receipt);
		}

		@Override
		public void revokePrayerAlarms(String profileId) throws Exception {
			prayer.revokeProfile(profileId);
		}

		@Override
		public void stopRuntimeEffects(String profileId) throws Exception {
			prayer.stopRuntimeForProfile(profileId);
		}

		@Override
		public void cancelPrayerPendingIntents(String profileId) throws Exception {
			prayer.cancelPendingIntentsForProfile(profileId);
		}

		@Override
		public void purgePrayerAlarmStore(String profileId) throws Exception {
			prayer.purgeAlarmStoreForProfile(profileId);
		}

		@Override
		public void purgePrayerStatusStore(String profileId) throws Exception {
			prayer.purgeStatusStoreForProfile(profileId);
		}

		@Override
		public void purgeReaderVault(String profileId) throws Exception {
			reader.purgeProfile(profileId);
		}

		@Override
		public void deleteProfileVaultLast(String profileId) throws Exception {
			profiles.deleteProfileForNativeDeletion(profileId);
		}

		@Override
		public List<String> listProfileIds() throws Exception {
			// Sorted union of ids from the profile vault and the prayer data; reader records are
			// not listed here and are caught by the residue check instead.
			Set<String> ids = new TreeSet<>(profiles.listProfileIdsForNativeDeletion());
			ids.addAll(prayer.listProfileIdsForNativeDeletion());
			List<String> result = new ArrayList<>(ids);
			return Collections.unmodifiableList(result);
		}

		@Override
		public void requireNoUnenumeratedResidues() throws Exception {
			// Reader records are checked first, then the residue gate checks a freshly loaded key
			// store.
			reader.requireNoProfileRecordsForNativeDeletion();
			residueGate.requireNoOperationalResidues(loadAndroidKeyStore());
		}

		private static KeyStore loadAndroidKeyStore() throws GeneralSecurityException {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			try {
				// The Android key store takes no input stream; an IOException is rethrown as
				// GeneralSecurityException so callers face a single checked type.
				ks.load(null);
			} catch (IOException e) {
				throw new GeneralSecurityException(e);
			}
			return ks;
		}
	}
}
