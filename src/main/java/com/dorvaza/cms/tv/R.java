package com.dorvaza.cms.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131034199;
    public static int ic_tv_anime = 2131034200;
    public static int ic_tv_concert = 2131034201;
    public static int ic_tv_documentary = 2131034202;
    public static int ic_tv_favorite = 2131034203;
    public static int ic_tv_filter = 2131034204;
    public static int ic_tv_history = 2131034205;
    public static int ic_tv_home = 2131034206;
    public static int ic_tv_movie = 2131034207;
    public static int ic_tv_search = 2131034208;
    public static int ic_tv_series = 2131034209;
    public static int ic_tv_settings = 2131034210;
    public static int ic_tv_variety = 2131034211;
    public static int tv_banner = 2131034225;
    public static int tv_banner_refresh = 2131034226;
    public static int tv_brand_logo = 2131034227;

    private drawable() {}
  }

  public static final class id {
    public static int image_loader_url = 2131165291;

    private id() {}
  }

  public static final class string {
    public static int app_name = 2131427329;
    public static int connecting_content = 2131427337;
    public static int install_permission_message = 2131427390;
    public static int missing_play_source = 2131427391;
    public static int update_complete = 2131427393;
    public static int update_download_title = 2131427394;

    private string() {}
  }

  public static final class style {
    public static int Theme_DorvazaTv = 2131492901;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131623936;
    public static int data_extraction_rules = 2131623937;

    private xml() {}
  }
}
