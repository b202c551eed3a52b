package app.pelnorel.tv;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2131230900;
    public static int launch_background = 2131230901;
    public static int splash_icon = 2131230916;
    public static int tv_banner = 2131230919;
  }
  public static final class color {
    private color() {}
    public static int black = 2131099680;
    public static int ic_launcher_background = 2131099713;
  }
  public static final class style {
    private style() {}
    public static int LaunchTheme = 2131886274;
    public static int NormalTheme = 2131886275;
  }
  public static final class string {
    private string() {}
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820579;
    public static int gcm_defaultSenderId = 2131820641;
    public static int google_api_key = 2131820642;
    public static int google_app_id = 2131820643;
    public static int google_crash_reporting_api_key = 2131820644;
    public static int google_storage_bucket = 2131820645;
    public static int project_id = 2131820648;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
  }
}
