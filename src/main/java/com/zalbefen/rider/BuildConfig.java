package com.zalbefen.rider;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalbefen.rider";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100085;
  public static final String VERSION_NAME = "1.0.85";
}
