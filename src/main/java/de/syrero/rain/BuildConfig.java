package de.syrero.rain;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.syrero.rain.plus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "osmplus2";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.1.4";
}
