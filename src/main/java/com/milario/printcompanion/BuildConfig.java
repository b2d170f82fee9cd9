package com.milario.printcompanion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.milario.printcompanion";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "2.3.3";
    public static final String BRANCH_START_URL = "https://erp-backend.example/branch/";
    public static final String BRANCH_API_BASE_URL = "https://erp-backend.example";
}
