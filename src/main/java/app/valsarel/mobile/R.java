package app.valsarel.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099716;

    public static int notification_accent = 2131099729;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230838;

    public static int ic_notification = 2131230839;

    public static int splash = 2131230858;

    private drawable() {}
  }

  public static final class id {
    public static int webview = 2131296459;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    public static int capacitor_bridge_layout_main = 2131492893;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689502;

    public static int custom_url_scheme = 2131689529;

    public static int default_web_client_id = 2131689531;

    public static int gcm_defaultSenderId = 2131689540;

    public static int google_api_key = 2131689544;

    public static int google_app_id = 2131689545;

    public static int google_crash_reporting_api_key = 2131689546;

    public static int google_storage_bucket = 2131689547;

    public static int package_name = 2131689549;

    public static int project_id = 2131689550;

    public static int title_activity_main = 2131689553;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755013;

    public static int AppTheme_NoActionBar = 2131755014;

    public static int AppTheme_NoActionBarLaunch = 2131755015;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131886080;

    public static int file_paths = 2131886081;

    public static int network_security_config = 2131886082;

    private xml() {}
  }
}
