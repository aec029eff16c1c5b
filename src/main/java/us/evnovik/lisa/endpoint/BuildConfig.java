package us.evnovik.lisa.endpoint;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "us.evnovik.lisa.staff.alder";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "alder";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.6.4";
  public static final String BUILD_AUDIENCE = "alder";
  public static final boolean ENABLE_CONTROL = true;
  public static final boolean ENABLE_LIVE = true;
  public static final boolean ENABLE_LIVE_ADMIN = true;
  public static final boolean ENABLE_IDE = true;
  public static final String DEFAULT_BRAIN_URL = "http://192.168.1.31:8123";
  public static final String DEFAULT_BIOSIG_DAEMON_URL = "http://192.168.1.31:7700";
  public static final String BAKED_TOKEN = "";
  public static final String FRIEND_USER = "";
  public static final boolean FRIEND_CHAT = false;
}
