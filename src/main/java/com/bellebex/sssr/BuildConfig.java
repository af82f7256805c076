package com.bellebex.sssr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellebex.sssr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1;
  public static final boolean LOG_DEBUG = false;
  public static final String BASE_URL = "https://service.example/";
  public static final String CC_PATH = "cc/";
  public static final int CONNECT_TIMEOUT = 10000;
  public static final int READ_TIMEOUT = 30000;
  public static final String VERSION_FILE = "versions.json";
}
