package com.dalrovex.internetradio;

/**
 * The build's constants, which Android's build would generate; ACRA reads them into its reports.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalrovex.internetradio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleplaypaid";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
