package cc.fss.sport;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cc.fss.sport";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50525;
    public static final String VERSION_NAME = "1.4.8";
    public static final String NETWORK_SERVICE_URL = "https://service.example";
}
