package com.zallerio.focus;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zallerio.focus";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.2.4";
    public static final String UPDATE_MANIFEST_URL = "https://updates-host.example/updates/stable.json";
    public static final String UPDATE_FALLBACK_URL = "https://203.0.113.10/updates/domain-stable.json";
}
