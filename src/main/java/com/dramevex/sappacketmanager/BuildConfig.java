package com.dramevex.sappacketmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dramevex.sappacketmanager";
  public static final String BUILD_TYPE = "release";
  public static final int EZTVSAPPacketManagerVersionCode = 80200010;
  public static final String EZTVSAPPacketManagerVersionName = "8.2.0.10-0d81766";
}
