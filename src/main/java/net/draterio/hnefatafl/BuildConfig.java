package net.draterio.Hnefatafl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.draterio.Hnefatafl";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.24081516";
  public static final int VERSION_CODE = 24081516;
}
