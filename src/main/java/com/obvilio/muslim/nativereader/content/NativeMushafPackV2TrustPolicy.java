/*
 * Holds the one compiled trust snapshot and exposes it through static accessors. Each accessor
 * maps a missing snapshot to an unconfigured default: epoch 0, an empty root list or a null scope.
 */
package com.obvilio.muslim.nativereader.content;

import java.util.Collections;
import java.util.List;

/**
 * Compiled trust configuration point.
 */
public final class NativeMushafPackV2TrustPolicy {
    public static final String REASON_NOT_CONFIGURED = "TRUST_POLICY_NOT_CONFIGURED";

    private static final NativeMushafPackV2TrustSnapshot COMPILED_SNAPSHOT = null;

    private NativeMushafPackV2TrustPolicy() {
    }

    /**
     * Checking this first tells callers whether the other accessors return real trust data or only
     * those defaults.
     */
    public static boolean isConfigured() {
        return COMPILED_SNAPSHOT != null;
    }

    public static long getCompiledTrustEpoch() {
        return COMPILED_SNAPSHOT == null ? 0L : COMPILED_SNAPSHOT.getTrustEpoch();
    }

    public static List<NativeMushafPackV2Crypto.TrustRoot> getCompiledRoots() {
        // The snapshot's getRoots() already returns a fresh unmodifiable copy, so callers cannot
        // change the stored roots through this list.
        return COMPILED_SNAPSHOT == null ? Collections.<NativeMushafPackV2Crypto.TrustRoot>emptyList() : COMPILED_SNAPSHOT.getRoots();
    }

    static NativeMushafPackV2Scope getCompiledScope() {
        return COMPILED_SNAPSHOT == null ? null : COMPILED_SNAPSHOT.getScope();
    }

    static NativeMushafPackV2TrustSnapshot getCompiledSnapshot() {
        return COMPILED_SNAPSHOT;
    }
}
