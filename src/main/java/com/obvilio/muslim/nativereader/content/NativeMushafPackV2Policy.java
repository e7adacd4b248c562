package com.obvilio.muslim.nativereader.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Pure fail-closed admission policy for native Mushaf Pack v2. */
final class NativeMushafPackV2Policy {
    public static final String CANDIDATE_MANIFEST_HASH_INVALID = "CANDIDATE_MANIFEST_HASH_INVALID";
    public static final String STORED_MANIFEST_HASH_INVALID = "STORED_MANIFEST_HASH_INVALID";
    public static final String STORED_RELEASE_SEQUENCE_INVALID = "STORED_RELEASE_SEQUENCE_INVALID";
    public static final String STORED_REVOCATION_EPOCH_INVALID = "STORED_REVOCATION_EPOCH_INVALID";

    public static final String MANIFEST_REQUIRED = "MANIFEST_REQUIRED";
    public static final String SCHEMA_VERSION_INVALID = "SCHEMA_VERSION_INVALID";
    public static final String PACK_ID_INVALID = "PACK_ID_INVALID";
    public static final String CONTENT_VERSION_INVALID = "CONTENT_VERSION_INVALID";
    public static final String EDITION_ID_INVALID = "EDITION_ID_INVALID";
    public static final String RIWAYA_ID_INVALID = "RIWAYA_ID_INVALID";
    public static final String PAGE_LAYOUT_ID_INVALID = "PAGE_LAYOUT_ID_INVALID";
    public static final String RELEASE_SEQUENCE_INVALID = "RELEASE_SEQUENCE_INVALID";
    public static final String REVOCATION_EPOCH_INVALID = "REVOCATION_EPOCH_INVALID";
    public static final String MINIMUM_APP_VERSION_INVALID = "MINIMUM_APP_VERSION_INVALID";
    public static final String PAGE_COUNT_INVALID = "PAGE_COUNT_INVALID";
    public static final String PHYSICAL_LAYOUT_REQUIRED = "PHYSICAL_LAYOUT_REQUIRED";
    public static final String PHYSICAL_LAYOUT_UNSUPPORTED = "PHYSICAL_LAYOUT_UNSUPPORTED";

    public static final String RIGHTS_REQUIRED = "RIGHTS_REQUIRED";
    public static final String RIGHTS_ID_INVALID = "RIGHTS_ID_INVALID";
    public static final String RIGHTS_HOLDER_INVALID = "RIGHTS_HOLDER_INVALID";
    public static final String RIGHTS_NOT_APPROVED = "RIGHTS_NOT_APPROVED";
    public static final String REDISTRIBUTION_NOT_ALLOWED = "REDISTRIBUTION_NOT_ALLOWED";
    public static final String RIGHTS_ALLOWED_USES_INVALID = "RIGHTS_ALLOWED_USES_INVALID";
    public static final String RIGHTS_TERRITORIES_INVALID = "RIGHTS_TERRITORIES_INVALID";
    public static final String RIGHTS_TERRITORY_NOT_ALLOWED = "RIGHTS_TERRITORY_NOT_ALLOWED";
    public static final String RIGHTS_EVIDENCE_HASH_INVALID = "RIGHTS_EVIDENCE_HASH_INVALID";
    public static final String RIGHTS_WINDOW_INVALID = "RIGHTS_WINDOW_INVALID";
    public static final String RIGHTS_REVOCATION_EPOCH_INVALID = "RIGHTS_REVOCATION_EPOCH_INVALID";

    public static final String PAGES_REQUIRED = "PAGES_REQUIRED";
    public static final String PAGE_REQUIRED = "PAGE_REQUIRED";
    public static final String PAGE_SEQUENCE_INVALID = "PAGE_SEQUENCE_INVALID";
    public static final String PAGE_PATH_INVALID = "PAGE_PATH_INVALID";
    public static final String PAGE_PATH_NON_CANONICAL = "PAGE_PATH_NON_CANONICAL";
    public static final String PAGE_PATH_DUPLICATE = "PAGE_PATH_DUPLICATE";
    public static final String PAGE_HASH_INVALID = "PAGE_HASH_INVALID";
    public static final String PAGE_HASH_DUPLICATE = "PAGE_HASH_DUPLICATE";
    public static final String PAGE_BYTE_LENGTH_INVALID = "PAGE_BYTE_LENGTH_INVALID";
    public static final String TOTAL_PAGE_BYTES_INVALID = "TOTAL_PAGE_BYTES_INVALID";
    public static final String PAGE_EDITION_MISMATCH = "PAGE_EDITION_MISMATCH";
    public static final String PAGE_LAYOUT_MISMATCH = "PAGE_LAYOUT_MISMATCH";
    public static final String PAGE_FORMAT_INVALID = "PAGE_FORMAT_INVALID";
    public static final String PAGE_FORMAT_PATH_MISMATCH = "PAGE_FORMAT_PATH_MISMATCH";
    public static final String PAGE_DIMENSIONS_INVALID = "PAGE_DIMENSIONS_INVALID";
    public static final String PAGE_PIXEL_COUNT_INVALID = "PAGE_PIXEL_COUNT_INVALID";
    public static final String PAGE_SOURCE_ID_INVALID = "PAGE_SOURCE_ID_INVALID";
    public static final String PAGE_SOURCE_ID_DUPLICATE = "PAGE_SOURCE_ID_DUPLICATE";

    public static final String CONTEXT_REQUIRED = "CONTEXT_REQUIRED";
    public static final String CLOCK_UNRELIABLE = "CLOCK_UNRELIABLE";
    public static final String NOW_INVALID = "NOW_INVALID";
    public static final String CURRENT_APP_VERSION_INVALID = "CURRENT_APP_VERSION_INVALID";
    public static final String CURRENT_TERRITORY_INVALID = "CURRENT_TERRITORY_INVALID";
    public static final String TERRITORY_UNRELIABLE = "TERRITORY_UNRELIABLE";
    public static final String APP_VERSION_TOO_OLD = "APP_VERSION_TOO_OLD";
    public static final String REVOCATION_EPOCH_REPLAY = "REVOCATION_EPOCH_REPLAY";
    public static final String RELEASE_SEQUENCE_REPLAY = "RELEASE_SEQUENCE_REPLAY";
    public static final String RELEASE_SEQUENCE_COLLISION = "RELEASE_SEQUENCE_COLLISION";

    public static final int REQUIRED_PAGE_COUNT = 604;
    public static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    public static final long MAX_PAGE_BYTES = 12L * 1024L * 1024L;
    public static final long MAX_TOTAL_PAGE_BYTES = 2_147_483_648L;
    public static final int MIN_IMAGE_DIMENSION = 512;
    public static final int MAX_IMAGE_DIMENSION = 8192;
    public static final long MAX_IMAGE_PIXELS = 67_108_864L;

    private static final Pattern ID = Pattern.compile("^[a-z0-9][a-z0-9._-]{2,127}$");
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final Pattern SAFE_PATH = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._/-]{0,511}$");
    private static final Pattern TERRITORY = Pattern.compile("^(?:[A-Z]{2}|WORLDWIDE)$");
    private static final Pattern COUNTRY_TERRITORY = Pattern.compile("^[A-Z]{2}$");
    private static final Set<String> REQUIRED_ALLOWED_USES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "offline-display", "page-rendering")));
    private static final Set<String> PAGE_FORMATS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "image/png", "image/webp")));

    private NativeMushafPackV2Policy() {
    }

    public static Decision evaluate(NativeMushafPackV2Manifest manifest, String candidateManifestSha256,
            PolicyContext context) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        boolean hashValid = sha256(candidateManifestSha256);
        if (!hashValid) {
            reasons.add(CANDIDATE_MANIFEST_HASH_INVALID);
        }
        validateContext(context, reasons);
        if (manifest == null) {
            reasons.add(MANIFEST_REQUIRED);
            return Decision.from(reasons);
        }
        if (!"2.0.0".equals(manifest.getSchemaVersion())) {
            reasons.add(SCHEMA_VERSION_INVALID);
        }
        if (!id(manifest.getPackId())) {
            reasons.add(PACK_ID_INVALID);
        }
        if (!id(manifest.getContentVersion())) {
            reasons.add(CONTENT_VERSION_INVALID);
        }
        if (!id(manifest.getEditionId())) {
            reasons.add(EDITION_ID_INVALID);
        }
        if (!id(manifest.getRiwayaId())) {
            reasons.add(RIWAYA_ID_INVALID);
        }
        if (!id(manifest.getPageLayoutId())) {
            reasons.add(PAGE_LAYOUT_ID_INVALID);
        }
        if (!safePositive(manifest.getReleaseSequence())) {
            reasons.add(RELEASE_SEQUENCE_INVALID);
        }
        if (!safePositive(manifest.getRevocationEpoch())) {
            reasons.add(REVOCATION_EPOCH_INVALID);
        }
        if (!safePositive(manifest.getMinimumAppVersionCode())) {
            reasons.add(MINIMUM_APP_VERSION_INVALID);
        }
        if (manifest.getPageCount() != REQUIRED_PAGE_COUNT) {
            reasons.add(PAGE_COUNT_INVALID);
        }

        validatePhysicalLayout(manifest.getPhysicalLayout(), reasons);
        validateRights(manifest, context, reasons);
        validatePages(manifest, reasons);
        validateRuntimeAndReplay(manifest, candidateManifestSha256, hashValid, context, reasons);
        return Decision.from(reasons);
    }

    private static void validateContext(PolicyContext context, Set<String> reasons) {
        if (context == null) {
            reasons.add(CONTEXT_REQUIRED);
            return;
        }
        if (!context.hasReliableClock()) {
            reasons.add(CLOCK_UNRELIABLE);
        }
        if (context.getNowEpochMs() < 0 || context.getNowEpochMs() > MAX_SAFE_INTEGER) {
            reasons.add(NOW_INVALID);
        }
        if (!safePositive(context.getCurrentAppVersionCode())) {
            reasons.add(CURRENT_APP_VERSION_INVALID);
        }
        if (!safeNonNegative(context.getLastSequence())) {
            reasons.add(STORED_RELEASE_SEQUENCE_INVALID);
        }
        if (!safeNonNegative(context.getLastRevocationEpoch())) {
            reasons.add(STORED_REVOCATION_EPOCH_INVALID);
        }
        if (!validCurrentTerritory(context.getCurrentTerritory(), context.hasReliableTerritory())) {
            reasons.add(CURRENT_TERRITORY_INVALID);
        }
        if (context.getLastSequence() > 0) {
            if (!sha256(context.getLastManifestSha256())) {
                reasons.add(STORED_MANIFEST_HASH_INVALID);
            }
        } else if (context.getLastManifestSha256() != null && !context.getLastManifestSha256().isEmpty()
                && !sha256(context.getLastManifestSha256())) {
            reasons.add(STORED_MANIFEST_HASH_INVALID);
        }
    }

    private static void validatePhysicalLayout(NativeMushafPackV2Manifest.PhysicalLayout layout,
            Set<String> reasons) {
        if (layout == null) {
            reasons.add(PHYSICAL_LAYOUT_REQUIRED);
            return;
        }
        if (!"RTL".equals(layout.getBinding()) || !"RIGHT".equals(layout.getPageOneSide())
                || !"TOP_LEFT".equals(layout.getTextureOrigin()) || layout.getSpreadStep() != 2) {
            reasons.add(PHYSICAL_LAYOUT_UNSUPPORTED);
        }
    }

    private static void validateRights(NativeMushafPackV2Manifest manifest, PolicyContext context,
            Set<String> reasons) {
        NativeMushafPackV2Manifest.Rights rights = manifest.getRights();
        if (rights == null) {
            reasons.add(RIGHTS_REQUIRED);
            return;
        }
        if (!id(rights.getRightsId())) {
            reasons.add(RIGHTS_ID_INVALID);
        }
        if (!validLabel(rights.getHolder(), 256)) {
            reasons.add(RIGHTS_HOLDER_INVALID);
        }
        if (!"approved".equals(rights.getStatus())) {
            reasons.add(RIGHTS_NOT_APPROVED);
        }
        if (!rights.allowsDigitalRedistribution()) {
            reasons.add(REDISTRIBUTION_NOT_ALLOWED);
        }
        List<String> uses = rights.getAllowedUses();
        if (!validNamedValues(uses, 80) || !new HashSet<>(uses).containsAll(REQUIRED_ALLOWED_USES)) {
            reasons.add(RIGHTS_ALLOWED_USES_INVALID);
        }
        if (!validNamedValues(rights.getTerritories(), 64) || !territoriesValid(rights.getTerritories())) {
            reasons.add(RIGHTS_TERRITORIES_INVALID);
        } else if (!rights.getTerritories().contains("WORLDWIDE")) {
            if (context != null && context.hasReliableTerritory()) {
                if (COUNTRY_TERRITORY.matcher(context.getCurrentTerritory()).matches()
                        && !rights.getTerritories().contains(context.getCurrentTerritory())) {
                    reasons.add(RIGHTS_TERRITORY_NOT_ALLOWED);
                }
            } else {
                reasons.add(TERRITORY_UNRELIABLE);
            }
        }
        if (!sha256(rights.getEvidenceSha256())) {
            reasons.add(RIGHTS_EVIDENCE_HASH_INVALID);
        }
        if (!safePositive(rights.getRightsRevocationEpoch())
                || rights.getRightsRevocationEpoch() < manifest.getRevocationEpoch()) {
            reasons.add(RIGHTS_REVOCATION_EPOCH_INVALID);
        }
        long now = context == null ? -1L : context.getNowEpochMs();
        if (!safeNonNegative(rights.getValidFromEpochMs()) || !safePositive(rights.getValidUntilEpochMs())
                || rights.getValidUntilEpochMs() <= rights.getValidFromEpochMs()
                || now < rights.getValidFromEpochMs() || now >= rights.getValidUntilEpochMs()) {
            reasons.add(RIGHTS_WINDOW_INVALID);
        }
    }

    private static void validatePages(NativeMushafPackV2Manifest manifest, Set<String> reasons) {
        List<NativeMushafPackV2Manifest.Page> pages = manifest.getPages();
        if (pages == null) {
            reasons.add(PAGES_REQUIRED);
            return;
        }
        if (pages.size() != REQUIRED_PAGE_COUNT) {
            reasons.add(PAGE_COUNT_INVALID);
        }
        Set<String> paths = new HashSet<>();
        Set<String> hashes = new HashSet<>();
        Set<String> sourceIds = new HashSet<>();
        long totalBytes = 0L;
        for (int index = 0; index < pages.size(); index++) {
            NativeMushafPackV2Manifest.Page page = pages.get(index);
            if (page == null) {
                reasons.add(PAGE_REQUIRED);
                continue;
            }
            int expectedPage = index + 1;
            if (page.getPageNumber() != expectedPage) {
                reasons.add(PAGE_SEQUENCE_INVALID);
            }
            if (!safeRelativePath(page.getPath())) {
                reasons.add(PAGE_PATH_INVALID);
            } else {
                if (!paths.add(page.getPath())) {
                    reasons.add(PAGE_PATH_DUPLICATE);
                }
                String canonicalPath = canonicalPagePath(expectedPage, page.getFormat());
                if (canonicalPath == null || !canonicalPath.equals(page.getPath())) {
                    reasons.add(PAGE_PATH_NON_CANONICAL);
                }
            }
            if (!sha256(page.getSha256())) {
                reasons.add(PAGE_HASH_INVALID);
            } else if (!hashes.add(page.getSha256())) {
                reasons.add(PAGE_HASH_DUPLICATE);
            }
            if (page.getByteLength() < 1 || page.getByteLength() > MAX_PAGE_BYTES) {
                reasons.add(PAGE_BYTE_LENGTH_INVALID);
            } else if (totalBytes > MAX_TOTAL_PAGE_BYTES - page.getByteLength()) {
                reasons.add(TOTAL_PAGE_BYTES_INVALID);
            } else {
                totalBytes += page.getByteLength();
            }
            if (!PAGE_FORMATS.contains(page.getFormat())) {
                reasons.add(PAGE_FORMAT_INVALID);
            } else if (!pathMatchesFormat(page.getPath(), page.getFormat())) {
                reasons.add(PAGE_FORMAT_PATH_MISMATCH);
            }
            int width = page.getPixelWidth();
            int height = page.getPixelHeight();
            if (width < MIN_IMAGE_DIMENSION || width > MAX_IMAGE_DIMENSION
                    || height < MIN_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION) {
                reasons.add(PAGE_DIMENSIONS_INVALID);
            }
            long pixels = (long) width * (long) height;
            if (pixels < 1L || pixels > MAX_IMAGE_PIXELS) {
                reasons.add(PAGE_PIXEL_COUNT_INVALID);
            }
            if (!validSourcePageId(page.getSourcePageId())) {
                reasons.add(PAGE_SOURCE_ID_INVALID);
            } else if (!sourceIds.add(page.getSourcePageId())) {
                reasons.add(PAGE_SOURCE_ID_DUPLICATE);
            }
            if (!safeEquals(manifest.getEditionId(), page.getEditionId())) {
                reasons.add(PAGE_EDITION_MISMATCH);
            }
            if (!safeEquals(manifest.getPageLayoutId(), page.getPageLayoutId())) {
                reasons.add(PAGE_LAYOUT_MISMATCH);
            }
        }
    }

    private static void validateRuntimeAndReplay(NativeMushafPackV2Manifest manifest, String candidateHash,
            boolean hashValid, PolicyContext context, Set<String> reasons) {
        if (context == null) {
            return;
        }
        if (context.getCurrentAppVersionCode() >= 1
                && manifest.getMinimumAppVersionCode() > context.getCurrentAppVersionCode()) {
            reasons.add(APP_VERSION_TOO_OLD);
        }
        if (context.getLastRevocationEpoch() >= 0
                && manifest.getRevocationEpoch() < context.getLastRevocationEpoch()) {
            reasons.add(REVOCATION_EPOCH_REPLAY);
        }
        if (context.getLastSequence() >= 0) {
            if (manifest.getReleaseSequence() < context.getLastSequence()) {
                reasons.add(RELEASE_SEQUENCE_REPLAY);
            } else if (manifest.getReleaseSequence() == context.getLastSequence() && hashValid
                    && sha256(context.getLastManifestSha256())
                    && !candidateHash.equals(context.getLastManifestSha256())) {
                reasons.add(RELEASE_SEQUENCE_COLLISION);
            }
        }
    }

    private static boolean pathMatchesFormat(String path, String format) {
        return path != null && format != null && (("image/png".equals(format) && path.endsWith(".png"))
                || ("image/webp".equals(format) && path.endsWith(".webp")));
    }

    private static String canonicalPagePath(int pageNumber, String format) {
        String extension;
        if ("image/png".equals(format)) {
            extension = "png";
        } else if ("image/webp".equals(format)) {
            extension = "webp";
        } else {
            return null;
        }
        return String.format(Locale.ROOT, "pages/p%03d.%s", pageNumber, extension);
    }

    private static boolean safeRelativePath(String path) {
        if (path == null || path.isEmpty() || path.length() > 512 || !SAFE_PATH.matcher(path).matches()
                || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0) {
            return false;
        }
        for (int index = 0; index < path.length(); index++) {
            if (path.charAt(index) < 0x20) {
                return false;
            }
        }
        String[] parts = path.split("/", -1);
        if (parts.length == 0) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    private static boolean validSourcePageId(String value) {
        if (value == null || value.isEmpty() || value.length() > 160) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\u0000' || Character.isISOControl(character)) {
                return false;
            }
        }
        return value.equals(value.trim());
    }

    private static boolean validLabel(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength || !value.equals(value.trim())) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean validNamedValues(List<String> values, int maxLength) {
        if (values == null || values.isEmpty() || values.size() > 64) {
            return false;
        }
        Set<String> seen = new HashSet<>();
        for (String value : values) {
            if (value == null || value.isEmpty() || value.length() > maxLength || !value.equals(value.trim())
                    || !seen.add(value)) {
                return false;
            }
            for (int index = 0; index < value.length(); index++) {
                if (Character.isISOControl(value.charAt(index))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean id(String value) {
        return value != null && ID.matcher(value).matches();
    }

    private static boolean sha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    private static boolean validTerritory(String value) {
        return value != null && TERRITORY.matcher(value).matches();
    }

    private static boolean validCurrentTerritory(String value, boolean reliable) {
        return value != null && (COUNTRY_TERRITORY.matcher(value).matches() || (!reliable && value.isEmpty()));
    }

    private static boolean territoriesValid(List<String> territories) {
        if (territories == null) {
            return false;
        }
        for (String territory : territories) {
            if (!validTerritory(territory)) {
                return false;
            }
        }
        return true;
    }

    private static boolean safeEquals(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    private static boolean safeNonNegative(long value) {
        return value >= 0 && value <= MAX_SAFE_INTEGER;
    }

    private static boolean safePositive(long value) {
        return value >= 1 && value <= MAX_SAFE_INTEGER;
    }

    /** Typed local security state. */
    public static final class PolicyContext {
        private final long nowEpochMs;
        private final boolean reliableClock;
        private final long currentAppVersionCode;
        private final String currentTerritory;
        private final boolean reliableTerritory;
        private final long lastSequence;
        private final long lastRevocationEpoch;
        private final String lastManifestSha256;

        public PolicyContext(long nowEpochMs, boolean reliableClock, long currentAppVersionCode,
                String currentTerritory, boolean reliableTerritory, long lastSequence,
                long lastRevocationEpoch, String lastManifestSha256) {
            this.nowEpochMs = nowEpochMs;
            this.reliableClock = reliableClock;
            this.currentAppVersionCode = currentAppVersionCode;
            this.currentTerritory = currentTerritory;
            this.reliableTerritory = reliableTerritory;
            this.lastSequence = lastSequence;
            this.lastRevocationEpoch = lastRevocationEpoch;
            this.lastManifestSha256 = lastManifestSha256;
        }

        public long getNowEpochMs() { return nowEpochMs; }
        public boolean hasReliableClock() { return reliableClock; }
        public long getCurrentAppVersionCode() { return currentAppVersionCode; }
        public String getCurrentTerritory() { return currentTerritory; }
        public boolean hasReliableTerritory() { return reliableTerritory; }
        public long getLastSequence() { return lastSequence; }
        public long getLastRevocationEpoch() { return lastRevocationEpoch; }
        public String getLastManifestSha256() { return lastManifestSha256; }
    }

    /** Immutable result containing every failed rule. */
    public static final class Decision {
        private final List<String> reasons;

        private Decision(List<String> reasons) {
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
        }

        private static Decision from(Set<String> reasons) {
            return new Decision(new ArrayList<>(reasons));
        }

        public boolean isAllowed() { return reasons.isEmpty(); }
        public List<String> getReasons() { return reasons; }
        public String getPrimaryReason() { return reasons.isEmpty() ? "READY" : reasons.get(0); }
    }
}
