package com.bravovex.sealPro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravovex.sealPro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250831;
  public static final String VERSION_NAME = "5.3.0";
}
