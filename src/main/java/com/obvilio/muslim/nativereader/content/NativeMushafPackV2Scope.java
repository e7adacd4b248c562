package com.obvilio.muslim.nativereader.content;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

/** Exact release identifiers plus a canonical length-framed trust-scope digest. */
public final class NativeMushafPackV2Scope {
    private static final Pattern ID = Pattern.compile("^[a-z0-9][a-z0-9._-]{2,127}$");
    private static final byte[] DIGEST_DOMAIN =
            "WAQTUNA-MUSHAF-V2-SCOPE\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String packId;
    private final String editionId;
    private final String riwayaId;
    private final String pageLayoutId;
    private final String rightsId;
    private final String scopeDigest;

    public NativeMushafPackV2Scope(String packId, String editionId, String riwayaId,
                                   String pageLayoutId, String rightsId) {
        this.packId = requireId(packId, "packId");
        this.editionId = requireId(editionId, "editionId");
        this.riwayaId = requireId(riwayaId, "riwayaId");
        this.pageLayoutId = requireId(pageLayoutId, "pageLayoutId");
        this.rightsId = requireId(rightsId, "rightsId");
        this.scopeDigest = digest(packId, editionId, riwayaId, pageLayoutId, rightsId);
    }

    public String getPackId() {
        return packId;
    }

    public String getEditionId() {
        return editionId;
    }

    public String getRiwayaId() {
        return riwayaId;
    }

    public String getPageLayoutId() {
        return pageLayoutId;
    }

    public String getRightsId() {
        return rightsId;
    }

    public String getScopeDigest() {
        return scopeDigest;
    }

    boolean matches(NativeMushafPackV2Manifest manifest) {
        return manifest != null
                && packId.equals(manifest.getPackId())
                && editionId.equals(manifest.getEditionId())
                && riwayaId.equals(manifest.getRiwayaId())
                && pageLayoutId.equals(manifest.getPageLayoutId())
                && manifest.getRights() != null
                && rightsId.equals(manifest.getRights().getRightsId());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeMushafPackV2Scope)) return false;
        NativeMushafPackV2Scope that = (NativeMushafPackV2Scope) other;
        return packId.equals(that.packId) && editionId.equals(that.editionId)
                && riwayaId.equals(that.riwayaId)
                && pageLayoutId.equals(that.pageLayoutId)
                && rightsId.equals(that.rightsId);
    }

    @Override
    public int hashCode() {
        int result = packId.hashCode();
        result = 31 * result + editionId.hashCode();
        result = 31 * result + riwayaId.hashCode();
        result = 31 * result + pageLayoutId.hashCode();
        return 31 * result + rightsId.hashCode();
    }

    private static String requireId(String value, String field) {
        if (value == null || !ID.matcher(value).matches()) {
            throw new IllegalArgumentException(field);
        }
        return value;
    }

    private static String digest(String packId, String editionId, String riwayaId,
                                 String pageLayoutId, String rightsId) {
        String[] values = {packId, editionId, riwayaId, pageLayoutId, rightsId};
        byte[][] encoded = new byte[values.length][];
        int size = DIGEST_DOMAIN.length;
        for (int i = 0; i < values.length; i++) {
            encoded[i] = values[i].getBytes(StandardCharsets.UTF_8);
            size = checkedAdd(size, 4);
            size = checkedAdd(size, encoded[i].length);
        }
        byte[] payload = ByteBuffer.allocate(size)
                .put(DIGEST_DOMAIN).array();
        ByteBuffer out = ByteBuffer.wrap(payload);
        out.position(DIGEST_DOMAIN.length);
        for (byte[] value : encoded) out.putInt(value.length).put(value);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            try {
                return lowerHex(digest);
            } finally {
                Arrays.fill(digest, (byte) 0);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        } finally {
            for (byte[] value : encoded) if (value != null) Arrays.fill(value, (byte) 0);
        }
    }

    private static int checkedAdd(int left, int right) {
        if (left < 0 || right < 0 || left > Integer.MAX_VALUE - right) {
            throw new IllegalArgumentException("scope size");
        }
        return left + right;
    }

    private static String lowerHex(byte[] value) {
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int b = value[i] & 0xff;
            out[i * 2] = HEX[b >>> 4];
            out[i * 2 + 1] = HEX[b & 0x0f];
        }
        return new String(out);
    }
}
