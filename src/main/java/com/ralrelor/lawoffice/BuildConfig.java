package com.ralrelor.lawoffice;

public final class BuildConfig {
  public static final String SERVER_URL = "";           // e.g. "https://law.example.com"
  public static final boolean SHOW_CREDIT = false;
  public static final String APPLICATION_ID = "com.ralrelor.lawoffice";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
