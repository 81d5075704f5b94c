package com.branolix.vpn;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.branolix.vpn";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "0.1.69";
  // The account API's address: the system property branolix.apiBaseUrl, which runs and tests point at the stub server.
  public static final String API_BASE_URL = System.getProperty("branolix.apiBaseUrl", "https://api.vpnservice.example");
}
