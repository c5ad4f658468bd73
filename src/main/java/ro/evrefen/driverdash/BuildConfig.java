package ro.evrefen.driverdash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ro.evrefen.driverdash";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final String TESLA_AUDIENCE = "https://fleet-api.prd.eu.vn.cloud.tesla.com";
  public static final String TESLA_CLIENT_ID = "";
  public static final String TESLA_CLIENT_SECRET = "";
  public static final String TESLA_REDIRECT = "https://dashboard.example/auth/callback";
  public static final String WS_URL = "wss://dashboard.example/ws";
}
