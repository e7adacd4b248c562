/*
 * Holds a compiled list of revocation snapshots, reports whether it forms a valid configuration,
 * and looks up the snapshot for a scope. validateConfiguration is the one check: any result other
 * than the private CONFIGURED marker makes find return null for every scope. With the empty list
 * compiled here, isConfigured is false and the reason is REVOCATION_POLICY_NOT_CONFIGURED.
 */
package com.obvilio.muslim.nativereader.content;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Compiled revocation snapshots. Empty is the fail-closed default. */
public final class NativeMushafPackV2CompiledRevocations {
  public static final String REASON_NOT_CONFIGURED = "REVOCATION_POLICY_NOT_CONFIGURED";

  static final String REASON_CONFIGURATION_INVALID =
      "REVOCATION_POLICY_CONFIGURATION_INVALID";
  static final String REASON_DUPLICATE_SCOPE = "REVOCATION_POLICY_DUPLICATE_SCOPE";
  static final String REASON_SCOPE_NOT_CONFIGURED = "REVOCATION_POLICY_SCOPE_NOT_CONFIGURED";

  /**
   * Success marker. It is private, so callers see only isConfigured and never this value as a
   * reason.
   */
  private static final String CONFIGURED = "REVOCATION_POLICY_CONFIGURED";
  private static final List<NativeMushafPackV2Revocation.Snapshot> SNAPSHOTS =
      Collections.emptyList();

  private NativeMushafPackV2CompiledRevocations() {}

  public static boolean isConfigured() {
    return CONFIGURED.equals(validateConfiguration(SNAPSHOTS));
  }

  static String getConfigurationReason() {
    return validateConfiguration(SNAPSHOTS);
  }

  static NativeMushafPackV2Revocation.Snapshot find(NativeMushafPackV2Scope scope) {
    // The whole list is revalidated on each lookup, so a single invalid or duplicate entry
    // disables lookups for all scopes.
    if (scope == null || !isConfigured()) return null;
    for (NativeMushafPackV2Revocation.Snapshot snapshot : SNAPSHOTS) {
      if (snapshot != null && scope.equals(snapshot.getScope())) return snapshot;
    }
    return null;
  }

  static String validateConfiguration(
      List<NativeMushafPackV2Revocation.Snapshot> snapshots) {
    // Reasons are checked in this order: null or empty list, then the first invalid snapshot, then
    // the first repeated scope.
    if (snapshots == null || snapshots.isEmpty()) return REASON_NOT_CONFIGURED;
    Set<String> scopes = new HashSet<String>();
    for (NativeMushafPackV2Revocation.Snapshot snapshot : snapshots) {
      if (!NativeMushafPackV2Revocation.isValidSnapshot(snapshot))
        return REASON_CONFIGURATION_INVALID;
      // Duplicates are detected by scope digest rather than scope equality; Set.add returns false
      // for a digest already seen.
      if (!scopes.add(snapshot.getScope().getScopeDigest()))
        return REASON_DUPLICATE_SCOPE;
    }
    return CONFIGURED;
  }
}
