package com.prilanor.fancykey.theme;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilanor.fancykey.theme.cinema";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cinema";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.0";
}
