package com.dortevik.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortevik.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ooma";
  public static final int VERSION_CODE = 175418;
  public static final String VERSION_NAME = "4.2";
}
