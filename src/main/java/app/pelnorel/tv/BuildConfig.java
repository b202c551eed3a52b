package app.pelnorel.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.klyroplayer.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.0";
  public static final int VERSION_CODE = 26;
  public static final boolean DEBUG = false;
}
