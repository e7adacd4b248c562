/*
 * Holds the reader's launch rules as plain static methods with no Android dependency. capability
 * checks the debug-package, resource and GLES3 gates in a fixed order and reports the first one
 * that fails. launch reuses capability and then validates the request's protocol version, preview
 * flag, page, binding and layout, again stopping at the first failure. Both return immutable value
 * objects that the plugin turns into its responses.
 */
package com.obvilio.muslim.nativereader;

import java.util.Locale;

public final class NativeMushafReaderPolicy {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Upper bound of the 1-based page range; the activity and plugin also clamp returned pages to
     * it.
     */
    public static final int PAGE_COUNT = 604;
    public static final String CONTENT_MODE = "SYNTHETIC_ONLY";
    public static final String ENGINE_VERSION = "gpu-mesh-p1-dual-path-v2";

    public static final String REASON_READY = "READY";
    public static final String REASON_NOT_DEBUG = "NOT_DEBUG_BUILD";
    public static final String REASON_RESOURCE_DISABLED = "RESOURCE_DISABLED";
    public static final String REASON_GLES3_UNAVAILABLE = "GLES3_UNAVAILABLE";
    public static final String REASON_PROTOCOL_MISMATCH = "PROTOCOL_MISMATCH";
    public static final String REASON_EXPLICIT_PREVIEW_REQUIRED =
            "EXPLICIT_PREVIEW_REQUIRED";
    public static final String REASON_INVALID_PAGE = "INVALID_PAGE";
    public static final String REASON_INVALID_BINDING = "INVALID_BINDING";
    public static final String REASON_INVALID_LAYOUT = "INVALID_LAYOUT";

    private NativeMushafReaderPolicy() {}

    /**
     * The order decides which reason is reported; for example, a build that is not a debug build
     * and also lacks GLES3 reports NOT_DEBUG_BUILD.
     */
    public static Capability capability(
            boolean privateDebugBuild, boolean resourceEnabled, boolean gles3Available) {
        if (!privateDebugBuild) {
            return new Capability(false, REASON_NOT_DEBUG);
        }
        if (!resourceEnabled) {
            return new Capability(false, REASON_RESOURCE_DISABLED);
        }
        if (!gles3Available) {
            return new Capability(false, REASON_GLES3_UNAVAILABLE);
        }
        return new Capability(true, REASON_READY);
    }

    /**
     * Each check returns on its first failure. Out-of-range pages are rejected here, not clamped,
     * so both 0 and 605 give INVALID_PAGE.
     */
    public static LaunchDecision launch(
            boolean privateDebugBuild, boolean resourceEnabled, boolean gles3Available,
            int protocolVersion, boolean explicitPreview, int pageNumber,
            String binding, String layout) {
        Capability capability = capability(privateDebugBuild, resourceEnabled, gles3Available);
        if (!capability.available) {
            return LaunchDecision.rejected(capability.reason);
        }
        if (protocolVersion != PROTOCOL_VERSION) {
            return LaunchDecision.rejected(REASON_PROTOCOL_MISMATCH);
        }
        if (!explicitPreview) {
            return LaunchDecision.rejected(REASON_EXPLICIT_PREVIEW_REQUIRED);
        }
        if (pageNumber < 1 || pageNumber > PAGE_COUNT) {
            return LaunchDecision.rejected(REASON_INVALID_PAGE);
        }
        // Matching is case- and whitespace-insensitive: " rtl" passes as "RTL", while null
        // normalizes to "" and fails.
        String normalizedBinding = normalize(binding);
        if (!"RTL".equals(normalizedBinding)
                && !"LTR".equals(normalizedBinding)) {
            return LaunchDecision.rejected(REASON_INVALID_BINDING);
        }
        String normalizedLayout = normalize(layout);
        if (!"AUTO".equals(normalizedLayout)
                && !"PAGE".equals(normalizedLayout)
                && !"SPREAD".equals(normalizedLayout)) {
            return LaunchDecision.rejected(REASON_INVALID_LAYOUT);
        }
        return LaunchDecision.accepted(pageNumber, normalizedBinding, normalizedLayout);
    }

    /**
     * Locale.ROOT keeps the uppercasing the same whatever the device locale is.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    public static final class Capability {
        public final boolean available;
        public final String reason;

        Capability(boolean available, String reason) {
            this.available = available;
            this.reason = reason;
        }
    }

    /**
     * A rejected decision still fills page 1, "RTL" and "AUTO", so callers must check allowed
     * before using these fields.
     */
    public static final class LaunchDecision {
        public final boolean allowed;
        public final String reason;
        public final int pageNumber;
        public final String binding;
        public final String layout;

        private LaunchDecision(
                boolean allowed, String reason, int pageNumber,
                String binding, String layout) {
            this.allowed = allowed;
            this.reason = reason;
            this.pageNumber = pageNumber;
            this.binding = binding;
            this.layout = layout;
        }

        static LaunchDecision accepted(int pageNumber, String binding, String layout) {
            return new LaunchDecision(true, REASON_READY, pageNumber, binding, layout);
        }

        static LaunchDecision rejected(String reason) {
            return new LaunchDecision(
                    false, reason, 1,
                    "RTL", "AUTO");
        }
    }
}
