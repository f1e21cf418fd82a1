package com.norrilin.acuantimagepreparation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.norrilin.acuantimagepreparation";
  @Deprecated
  public static final String APPLICATION_ID = "com.norrilin.acuantimagepreparation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1149;
  public static final String VERSION_NAME = "11.4.9";
}
