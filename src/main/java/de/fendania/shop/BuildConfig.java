package de.fendania.shop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String base_url = "https://shop.vendor.example/";
  public static final String APPLICATION_ID = "de.fendania.shop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 208;
  public static final String VERSION_NAME = "Version 2.0.8";
}
