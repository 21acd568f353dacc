package com.ixdevel.sf2.server.resources;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static final int notify_icon_small = 0x7f08017b;
    public static final int notify_icon_small_paid = 0x7f08017c;
    public static final int notify_panel_icon_bg_64 = 0x7f08017d;
    public static final int notify_panel_icon_bg_96 = 0x7f08017e;
  }

  public static final class xml {
    private xml() {}
    public static final int backup_rules = 0x7f150001;
    public static final int network_security_config = 0x7f150003;
  }
}
