package com.vallelix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.yourtravelmates";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ytmGoogle";
  public static final int VERSION_CODE = 56836;
  public static final String VERSION_NAME = "5.40.101";
  // Field from product flavor: ytm
  public static final String FLAVOR_product = "ytm";
  // Field from product flavor: google
  public static final String FLAVOR_market = "google";
}
