package com.dramevex.EZTVCommunicator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.dramevex.EZTVCommunicator";

  public static final int EZTVCommunicatorVersionCode = 80201006;

  public static final String EZTVCommunicatorVersionName =
      "8.2.1.6-c8a41d4";

  public static final String BUILD_TYPE = "release";

}
