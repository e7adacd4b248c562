package com.obvilio.muslim;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvilio.muslim.preview";
  public static final String BUILD_TYPE = "publicPreview";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "5.6-preview";
  public static final boolean PACKAGED_AUDIO_BUILD_ENABLED = true;
}
