package com.obritra.spacerunner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obritra.spacerunner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dxt";
  public static final int VERSION_CODE = 100031;
  public static final String VERSION_NAME = "1.00.03.1";
  public static final int TEXTURETYPE = 1;
  public static final String CHARTBOOST_ID = "";
  public static final String CHARTBOOST_SIGNATURE = "";
}
