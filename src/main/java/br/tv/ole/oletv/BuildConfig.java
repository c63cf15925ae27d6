package br.tv.ole.oletv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.connectsulnovo.oletv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "connectTvNotUpdatable";
  public static final String FLAVOR_mode = "notUpdatable";
  public static final String FLAVOR_version = "connectTv";
  public static final int VERSION_CODE = 11922;
  public static final String VERSION_NAME = "MOB-2.0.540.D.11922";
}
