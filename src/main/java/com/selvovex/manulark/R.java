package com.selvovex.manulark;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034220;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_forward_15 = 2131165351;

    public static int ic_media_close = 2131165356;

    public static int ic_media_pause = 2131165357;

    public static int ic_media_play = 2131165358;

    public static int ic_notification = 2131165364;

    public static int ic_replay_15 = 2131165366;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165429;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165430;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165431;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165432;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165433;

    public static int rn_edit_text_material = 2131165451;

    public static int widget_background = 2131165456;
  }

  public static final class id {
    private id() {}

    public static int widget_ahead = 2131231286;

    public static int widget_back = 2131231287;

    public static int widget_icon = 2131231288;

    public static int widget_root = 2131231289;

    public static int widget_subtitle = 2131231290;

    public static int widget_text = 2131231291;

    public static int widget_title = 2131231292;

    public static int widget_toggle = 2131231293;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296326;
  }

  public static final class layout {
    private layout() {}

    public static int player_widget = 2131427447;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131689473;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755037;

    public static int default_web_client_id = 2131755111;

    public static int gcm_defaultSenderId = 2131755118;

    public static int google_api_key = 2131755119;

    public static int google_app_id = 2131755120;

    public static int google_crash_reporting_api_key = 2131755121;

    public static int google_storage_bucket = 2131755122;

    public static int player_widget_description = 2131755245;

    public static int project_id = 2131755247;

    public static int react_native_dev_server_ip = 2131755249;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820557;
  }

  public static final class xml {
    private xml() {}

    public static int player_widget_info = 2131951620;
  }
}
