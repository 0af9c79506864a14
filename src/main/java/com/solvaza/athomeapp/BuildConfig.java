package com.solvaza.athomeapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solvaza.athomeapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 42404;
  public static final String VERSION_NAME = "4.24.4";
}
