package com.ixdevel.sf2.server;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdevel.sf2.server";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22400001;
  public static final String VERSION_NAME = "2.24.0";
}
