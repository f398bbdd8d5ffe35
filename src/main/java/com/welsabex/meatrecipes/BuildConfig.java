package com.welsabex.meatrecipes;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welsabex.meatrecipes";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "52.0.0";
  public static final int VERSION_CODE = 52;
}
