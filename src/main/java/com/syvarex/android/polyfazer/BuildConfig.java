package com.syvarex.android.polyfazer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvarex.android.polyfazer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "3.0.16";
}
