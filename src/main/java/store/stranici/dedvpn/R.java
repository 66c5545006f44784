package store.stranici.dedvpn;

/**
 * R — пространство имён идентификаторов ресурсов.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_vpn = 0x7f04000f;
    public static int ic_ded_vpn_emblem = 0x7f040008;
    public static int ic_ded_vpn_launcher_foreground = 0x7f040009;
    public static int ic_service_telegram = 0x7f04000c;
    public static int ic_service_youtube = 0x7f04000e;
    public static int ic_service_instagram = 0x7f04000b;
    public static int ic_service_tiktok = 0x7f04000d;
    public static int ic_service_google = 0x7f04000a;
    public static int ded_logo = 0x7f040001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class color {
    private color() {}

    public static int ded_vpn_launcher_background = 0x7f020008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_ded_vpn_launcher = 0x7f080000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_DedVpn = 0x7f0a0009;
  }
}
