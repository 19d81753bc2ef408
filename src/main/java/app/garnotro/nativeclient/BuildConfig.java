package app.garnotro.nativeclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.example.chatclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wechat";
  public static final String CLIENT_VARIANT = "wechat";
  public static final String VERSION_NAME = "0.3.3";
  public static final int VERSION_CODE = 4;
  public static final String WEB_ORIGIN = "";
  public static final String UPDATE_URL = "https://updates.example/android/wechat/update.json";
  public static final boolean CONFIGURED = true;
}
