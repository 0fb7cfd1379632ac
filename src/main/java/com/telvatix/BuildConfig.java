package com.telvatix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.app.br";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3377;
  public static final String VERSION_NAME = "5.13.0";
  public static final String CONFIG_FILE_ANDROID = "https://configs.example/app/android/config.json";
  public static final String CONFIG_FILE_IOS = "https://configs.example/app/ios/config.json";
  public static final String GRAPHQL_URL = "https://graphql.example";
  public static final String IS_PRODUCTION = "true";
}
