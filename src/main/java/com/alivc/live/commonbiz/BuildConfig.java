package com.alivc.live.commonbiz;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.alivc.live.commonbiz";

  public static final String BUILD_TYPE = "release";

  public static final String MTL_BUILD_TIMESTAMP = "2026-09-23 11:40:00.813";

  public static final String MTL_BUILD_ID = "localbuild";

  public static final Boolean MTL_BUILD_FOR_AIO = false;

  public static final String INTERACTIVE_APP_ID = "";

  public static final String INTERACTIVE_APP_KEY = "";

  public static final String INTERACTIVE_PLAY_DOMAIN = "";
}
