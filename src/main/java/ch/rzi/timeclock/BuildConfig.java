package ch.rzi.timeclock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ch.rzi.timeclock";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 35140001;
  public static final String VERSION_NAME = "1.40";
  public static final long TIMESTAMP = 1751822158948L;
}
