package com.zenrolia.secret;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenrolia.secret";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "plain";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "2.3.2";
  public static final boolean isBeta = false;
  public static final boolean isGoogle = false;
}
