package org.cyvotia.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.cyvotia.vpn";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.2.5";
}
