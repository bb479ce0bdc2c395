package com.galtelor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int brand_black = 0x7f060022;

    public static int brand_dark_gold = 0x7f060023;

    public static int brand_dark_grey = 0x7f060024;

    public static int brand_gold = 0x7f060025;

    public static int ic_launcher_background = 0x7f06008c;

    public static int white = 0x7f060347;
  }

  public static final class drawable {
    private drawable() {}

    public static int header_gradient = 0x7f080122;

    public static int ic_launcher_background = 0x7f080152;

    public static int ic_launcher_foreground = 0x7f080153;

    public static int ic_tv_cine = 0x7f0801e5;

    public static int input_bg = 0x7f0801f0;

    public static int logo_inside = 0x7f0801f1;

    public static int pulse_gold_point = 0x7f080258;

    public static int tv_banner = 0x7f080285;

    public static int tv_icon_bg = 0x7f080286;

    public static int tv_login_button = 0x7f080287;

    public static int tv_mode_card_bg = 0x7f080288;
  }

  public static final class id {
    private id() {}

    public static int buttonContainer = 0x7f0a0072;

    public static int liveBackgroundPoster = 0x7f0a015c;

    public static int liveBrandingPanel = 0x7f0a015d;

    public static int loginButton = 0x7f0a0162;

    public static int loginLayout = 0x7f0a0163;

    public static int loginLogoText = 0x7f0a0164;

    public static int mainAppLayout = 0x7f0a0166;

    public static int mediaRouteButton = 0x7f0a0180;

    public static int mobileScrollView = 0x7f0a0186;

    public static int nowPlayingDesc = 0x7f0a01f5;

    public static int nowPlayingDivider = 0x7f0a01f6;

    public static int nowPlayingMetadataPanel = 0x7f0a01f7;

    public static int nowPlayingTitle = 0x7f0a01f8;

    public static int offlineMessage = 0x7f0a01fa;

    public static int passwordInput = 0x7f0a0215;

    public static int playerView = 0x7f0a021c;

    public static int playlistContainerPanel = 0x7f0a021d;

    public static int playlistSectionTitle = 0x7f0a021e;

    public static int swipeRefresh = 0x7f0a0277;

    public static int topHeaderBar = 0x7f0a02a4;

    public static int topLogoText = 0x7f0a02a5;

    public static int tvBottomFade = 0x7f0a02b3;

    public static int tvButtonContainer = 0x7f0a02b4;

    public static int tvInfoContainer = 0x7f0a02b5;

    public static int tvNowPlayingDesc = 0x7f0a02b6;

    public static int tvNowPlayingTitle = 0x7f0a02b7;

    public static int tvPlaylistScroll = 0x7f0a02b8;

    public static int usernameInput = 0x7f0a02be;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Galtelor = 0x7f12025e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;
  }
}
