package com.obvilio.muslim.nativereader.content;

import java.util.List;

/**
 * A parsed Mushaf Pack v2 manifest, as {@link NativeMushafPackV2Json} read it: nothing here is
 * validated. An absent string or block is null and an absent number is -1, so that
 * {@link NativeMushafPackV2Policy} refuses it with its own reason.
 */
final class NativeMushafPackV2Manifest {
    private final String schemaVersion;
    private final String packId;
    private final String contentVersion;
    private final String editionId;
    private final String riwayaId;
    private final String pageLayoutId;
    private final long releaseSequence;
    private final long revocationEpoch;
    private final long minimumAppVersionCode;
    private final int pageCount;
    private final PhysicalLayout physicalLayout;
    private final Rights rights;
    private final List<Page> pages;

    NativeMushafPackV2Manifest(String schemaVersion, String packId, String contentVersion,
            String editionId, String riwayaId, String pageLayoutId, long releaseSequence,
            long revocationEpoch, long minimumAppVersionCode, int pageCount,
            PhysicalLayout physicalLayout, Rights rights, List<Page> pages) {
        this.schemaVersion = schemaVersion;
        this.packId = packId;
        this.contentVersion = contentVersion;
        this.editionId = editionId;
        this.riwayaId = riwayaId;
        this.pageLayoutId = pageLayoutId;
        this.releaseSequence = releaseSequence;
        this.revocationEpoch = revocationEpoch;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.pageCount = pageCount;
        this.physicalLayout = physicalLayout;
        this.rights = rights;
        this.pages = pages;
    }

    String getSchemaVersion() { return schemaVersion; }
    String getPackId() { return packId; }
    String getContentVersion() { return contentVersion; }
    String getEditionId() { return editionId; }
    String getRiwayaId() { return riwayaId; }
    String getPageLayoutId() { return pageLayoutId; }
    long getReleaseSequence() { return releaseSequence; }
    long getRevocationEpoch() { return revocationEpoch; }
    long getMinimumAppVersionCode() { return minimumAppVersionCode; }
    int getPageCount() { return pageCount; }
    PhysicalLayout getPhysicalLayout() { return physicalLayout; }
    Rights getRights() { return rights; }
    /** Unmodifiable; an absent page is a null item. */
    List<Page> getPages() { return pages; }

    static final class PhysicalLayout {
        private final String binding;
        private final String pageOneSide;
        private final String textureOrigin;
        private final int spreadStep;

        PhysicalLayout(String binding, String pageOneSide, String textureOrigin, int spreadStep) {
            this.binding = binding;
            this.pageOneSide = pageOneSide;
            this.textureOrigin = textureOrigin;
            this.spreadStep = spreadStep;
        }

        String getBinding() { return binding; }
        String getPageOneSide() { return pageOneSide; }
        String getTextureOrigin() { return textureOrigin; }
        int getSpreadStep() { return spreadStep; }
    }

    static final class Rights {
        private final String rightsId;
        private final String holder;
        private final String status;
        private final boolean allowsDigitalRedistribution;
        private final List<String> allowedUses;
        private final List<String> territories;
        private final String evidenceSha256;
        private final long rightsRevocationEpoch;
        private final long validFromEpochMs;
        private final long validUntilEpochMs;

        Rights(String rightsId, String holder, String status, boolean allowsDigitalRedistribution,
                List<String> allowedUses, List<String> territories, String evidenceSha256,
                long rightsRevocationEpoch, long validFromEpochMs, long validUntilEpochMs) {
            this.rightsId = rightsId;
            this.holder = holder;
            this.status = status;
            this.allowsDigitalRedistribution = allowsDigitalRedistribution;
            this.allowedUses = allowedUses;
            this.territories = territories;
            this.evidenceSha256 = evidenceSha256;
            this.rightsRevocationEpoch = rightsRevocationEpoch;
            this.validFromEpochMs = validFromEpochMs;
            this.validUntilEpochMs = validUntilEpochMs;
        }

        String getRightsId() { return rightsId; }
        String getHolder() { return holder; }
        String getStatus() { return status; }
        boolean allowsDigitalRedistribution() { return allowsDigitalRedistribution; }
        List<String> getAllowedUses() { return allowedUses; }
        List<String> getTerritories() { return territories; }
        String getEvidenceSha256() { return evidenceSha256; }
        long getRightsRevocationEpoch() { return rightsRevocationEpoch; }
        long getValidFromEpochMs() { return validFromEpochMs; }
        long getValidUntilEpochMs() { return validUntilEpochMs; }
    }

    static final class Page {
        private final int pageNumber;
        private final String path;
        private final String format;
        private final String sha256;
        private final long byteLength;
        private final int pixelWidth;
        private final int pixelHeight;
        private final String sourcePageId;
        private final String editionId;
        private final String pageLayoutId;

        Page(int pageNumber, String path, String format, String sha256, long byteLength,
                int pixelWidth, int pixelHeight, String sourcePageId, String editionId,
                String pageLayoutId) {
            this.pageNumber = pageNumber;
            this.path = path;
            this.format = format;
            this.sha256 = sha256;
            this.byteLength = byteLength;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.sourcePageId = sourcePageId;
            this.editionId = editionId;
            this.pageLayoutId = pageLayoutId;
        }

        int getPageNumber() { return pageNumber; }
        String getPath() { return path; }
        String getFormat() { return format; }
        String getSha256() { return sha256; }
        long getByteLength() { return byteLength; }
        int getPixelWidth() { return pixelWidth; }
        int getPixelHeight() { return pixelHeight; }
        String getSourcePageId() { return sourcePageId; }
        String getEditionId() { return editionId; }
        String getPageLayoutId() { return pageLayoutId; }
    }
}
