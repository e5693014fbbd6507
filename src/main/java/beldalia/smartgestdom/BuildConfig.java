package beldalia.smartgestdom;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "beldalia.smartgestdom";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1019;
  public static final String VERSION_NAME = "1.0.28";
}
