package tr.com.prilato.bistinsight;

public final class BuildConfig {
    public static final String ACCOUNT_URL = "https://service.example/member-api.php";
    public static final String ADMIN_URL = "https://service.example/admin-api.php";
    public static final String APPLICATION_ID = "tr.com.prilato.bistinsight";
    public static final String BUILD_TYPE = "release";
    public static final String CONTACT_URL = "https://service.example/contact.php";
    public static final boolean DEBUG = false;
    public static final String MARKET_URL = "https://service.example/api.php?model=2";
    public static final String QA_TOKEN = "";
    public static final String SESSION_COOKIE = "CXCSESSID";
    public static final String UPDATES_URL = "https://service.example/downloads/android.json";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.11";
}
