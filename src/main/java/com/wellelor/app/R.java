package com.wellelor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int ic_launcher_background = 0x7f06006b;

    public static int white = 0x7f0602f4;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800a6;

    public static int ic_launcher_foreground = 0x7f0800a7;

    public static int ic_notification = 0x7f0800af;

    public static int logo = 0x7f0800b1;

    public static int sp = 0x7f0800fa;

    public static int xicon = 0x7f0800fe;
  }

  public static final class id {
    private id() {}

    public static int bottomInsetSpacer = 0x7f090060;

    public static int btnRetry = 0x7f090065;

    public static int imgNoInternet = 0x7f0900e0;

    public static int noInternetLayout = 0x7f09013c;

    public static int rootContainer = 0x7f090173;

    public static int webContainer = 0x7f0901ef;

    public static int webview = 0x7f0901f0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int splash_screen = 0x7f0c0069;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int gcm_defaultSenderId = 0x7f110047;

    public static int google_api_key = 0x7f110048;

    public static int google_app_id = 0x7f110049;

    public static int google_crash_reporting_api_key = 0x7f11004a;

    public static int google_storage_bucket = 0x7f11004b;

    public static int project_id = 0x7f1100b8;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Lumiplay = 0x7f120059;

    public static int Base_Theme_MalvónPsicoterapia = 0x7f12005a;

    public static int Theme_Lumiplay = 0x7f120229;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;
  }
}
