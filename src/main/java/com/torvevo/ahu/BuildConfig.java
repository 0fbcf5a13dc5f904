package com.torvevo.ahu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvevo.ahu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "3.8.3";
  public static final String DEFAULT_SERVER = System.getProperty("dlchat.server", "wss://server.example/ws");
  public static final String DEFAULT_API = System.getProperty("dlchat.api", "https://server.example");
  public static final boolean HAS_FIREBASE_CONFIG = false;
}
