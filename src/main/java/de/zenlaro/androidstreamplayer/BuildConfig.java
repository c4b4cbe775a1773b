package de.zenlaro.androidstreamplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.optibase.eztvmobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 80300009;
    public static final String VERSION_NAME = "8.3.0.9.86225db";
}
