package com.nordator.teslainverter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordator.teslainverter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "teslaLive";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "2.0.0";
  public static final String BaseUrl = "https://backend.example/api/";
}
