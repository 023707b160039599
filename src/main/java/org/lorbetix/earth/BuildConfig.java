package org.lorbetix.earth;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.lorbetix.earth";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.0.16.0";
  public static final int VERSION_CODE = 198;
}
