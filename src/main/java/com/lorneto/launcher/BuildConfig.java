package com.lorneto.launcher;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lorneto.launcher";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1102;
    public static final String VERSION_NAME = "11.02";
}
