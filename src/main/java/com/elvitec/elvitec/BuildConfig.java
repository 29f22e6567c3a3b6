package com.elvitec.elvitec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elvitec.elvitec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elvitec";
  public static final int VERSION_CODE = 1049;
  public static final String VERSION_NAME = "14.0.1";
  public static final String BASE_URL = "https://portal.example";
}
