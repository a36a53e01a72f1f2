package com.solvitor.smartzone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solvitor.smartzone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartzoneOfficial";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.4";
  public static final String PROJECT_NAME = "smartzone";
  public static final String CHANNEL = "official";
}
