package info.obvobex.startrackwebservices;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "info.obvobex.aui.lt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tigo";
  public static final int VERSION_CODE = 4006000;
  public static final String VERSION_NAME = "4.6.0";
}
