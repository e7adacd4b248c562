/*
 * Chooses the next reconciliation step from an operation and the observed states of the
 * credential, PIN and recovery components. Active locks, a null operation or any component not in
 * SOURCE or TARGET give REJECT. CREATE and ROTATE move components to TARGET in a fixed order: PIN,
 * then recovery, then credential. Each allowed combination therefore names the step that advances
 * one more component, and FINALIZE follows once all three are TARGET. DELETE proceeds only while
 * all three are still SOURCE.
 */
package com.obvilio.muslim.profileaccess;

final class ProfileAccessTransactionReconciliationPolicy {

    enum Phase {
        APPLY_PIN,
        APPLY_RECOVERY,
        APPLY_CREDENTIAL,
        FINALIZE,
        CONFIRM_TOMBSTONE,
        PURGE_TOMBSTONED,
        REJECT
    }

    private ProfileAccessTransactionReconciliationPolicy() {
    }

    /**
     * Any combination not listed is rejected. For ROTATE, credential SOURCE, PIN TARGET and
     * recovery SOURCE gives APPLY_RECOVERY, while credential TARGET with PIN SOURCE gives REJECT,
     * because that breaks the apply order.
     */
    static Phase reconcile(ProfileAccessTransactionPolicy.Operation operation,
            ProfileAccessTransactionPolicy.ComponentState credential,
            ProfileAccessTransactionPolicy.ComponentState pin,
            ProfileAccessTransactionPolicy.ComponentState recovery,
            boolean activeLocks) {
        if (activeLocks || operation == null || !isUsable(credential)
                || !isUsable(pin) || !isUsable(recovery)) {
            return Phase.REJECT;
        }
        // A delete whose components have moved out of SOURCE is rejected, not confirmed.
        if (operation == ProfileAccessTransactionPolicy.Operation.DELETE) {
            if (is(credential, pin, recovery,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE)) {
                return Phase.CONFIRM_TOMBSTONE;
            }
            return Phase.REJECT;
        }
        if (operation == ProfileAccessTransactionPolicy.Operation.CREATE
                || operation == ProfileAccessTransactionPolicy.Operation.ROTATE) {
            if (is(credential, pin, recovery,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE)) {
                return Phase.APPLY_PIN;
            }
            if (is(credential, pin, recovery,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE)) {
                return Phase.APPLY_RECOVERY;
            }
            if (is(credential, pin, recovery,
                    ProfileAccessTransactionPolicy.ComponentState.SOURCE,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET)) {
                return Phase.APPLY_CREDENTIAL;
            }
            if (is(credential, pin, recovery,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET,
                    ProfileAccessTransactionPolicy.ComponentState.TARGET)) {
                return Phase.FINALIZE;
            }
            return Phase.REJECT;
        }
        // Reached for any operation other than CREATE, ROTATE or DELETE.
        return Phase.REJECT;
    }

    private static boolean isUsable(ProfileAccessTransactionPolicy.ComponentState state) {
        return state == ProfileAccessTransactionPolicy.ComponentState.SOURCE
                || state == ProfileAccessTransactionPolicy.ComponentState.TARGET;
    }

    /**
     * Identity comparison is exact for enum constants, and a null state never equals an expected
     * constant.
     */
    private static boolean is(ProfileAccessTransactionPolicy.ComponentState credential,
            ProfileAccessTransactionPolicy.ComponentState pin,
            ProfileAccessTransactionPolicy.ComponentState recovery,
            ProfileAccessTransactionPolicy.ComponentState expectedCredential,
            ProfileAccessTransactionPolicy.ComponentState expectedPin,
            ProfileAccessTransactionPolicy.ComponentState expectedRecovery) {
        return credential == expectedCredential
                && pin == expectedPin
                && recovery == expectedRecovery;
    }
}
