package black.mouse.tv;

/**
 * Minimal R class for Mouse TV.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int mouse_launcher = 0x7f010000;
    public static int mouse_tv_banner = 0x7f010001;
    private drawable() {}
  }

  public static final class id {
    public static int browser_status = 0x7f020000;
    public static int filter_retry = 0x7f020001;
    public static int filter_toggle = 0x7f020002;
    public static int fullscreen_exit = 0x7f020003;
    public static int fullscreen_video = 0x7f020004;
    public static int home_connect = 0x7f020005;
    public static int home_search = 0x7f020006;
    public static int home_status = 0x7f020007;
    public static int home_title = 0x7f020008;
    public static int keyboard_clear = 0x7f020009;
    public static int keyboard_close = 0x7f02000a;
    public static int keyboard_delete = 0x7f02000b;
    public static int keyboard_input = 0x7f02000c;
    public static int keyboard_language = 0x7f02000d;
    public static int keyboard_panel = 0x7f02000e;
    public static int keyboard_space = 0x7f02000f;
    public static int keyboard_submit = 0x7f020010;
    public static int pointer_overlay = 0x7f020011;
    public static int reload_page = 0x7f020012;
    public static int remote_pointer_overlay = 0x7f020013;
    public static int settings_close = 0x7f020014;
    public static int settings_connect = 0x7f020015;
    public static int settings_panel = 0x7f020016;
    public static int site_filter_toggle = 0x7f020017;
    public static int theme_toggle = 0x7f020018;
    public static int tv_address = 0x7f020019;
    public static int tv_home = 0x7f02001a;
    public static int tv_pair_approve = 0x7f02001b;
    public static int tv_pair_disconnect = 0x7f02001c;
    public static int tv_pair_forget = 0x7f02001d;
    public static int tv_pair_qr = 0x7f02001e;
    public static int tv_pair_reject = 0x7f02001f;
    public static int tv_pair_status = 0x7f020020;
    public static int tv_pair_uri = 0x7f020021;
    public static int tv_pointer = 0x7f020022;
    public static int tv_root = 0x7f020023;
    public static int tv_settings = 0x7f020024;
    public static int tv_toolbar = 0x7f020025;
    public static int web_content = 0x7f020026;
    private id() {}
  }

  public static final class string {
    public static int app_name = 0x7f030000;
    private string() {}
  }

  public static final class style {
    public static int MouseTvTheme = 0x7f040000;
    private style() {}
  }
}
