package com.fennoto.jdevicelib;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.fennoto.jdevicelib";
  @Deprecated
  public static final String APPLICATION_ID = "com.fennoto.jdevicelib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
