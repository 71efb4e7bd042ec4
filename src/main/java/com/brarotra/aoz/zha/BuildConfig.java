package com.brarotra.aoz.zha;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarotra.aoz.zha";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2350;
  public static final String VERSION_NAME = "1.3.742";
}
