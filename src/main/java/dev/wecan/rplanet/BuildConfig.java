package dev.wecan.rplanet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.wecan.rplanet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1747;
  public static final String VERSION_NAME = "0.3.7.1747";
}
