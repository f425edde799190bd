package com.brararia.alienshooter.towerdefence;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brararia.alienshooter.towerdefence";
  public static final String BUILD_TYPE = "production";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.7.2";
}
