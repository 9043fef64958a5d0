package com.zalvaza.himabu;

/**
 * Build constants of the Thai flavour, in place of the class the Android Gradle plugin would
 * generate. VERSION_NAME and VERSION_CODE match the manifest.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bralevio.himabuThai";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "thai";
    public static final boolean IS_REVIEW = false;
    public static final int VERSION_CODE = 90;
    public static final String VERSION_NAME = "9.0";

    private BuildConfig() {
    }
}
