package com.motorola.contacts.preloadcontacts;

public final class R {
  public static final class xml {
  }
  public static final class string {
    public static final int preload_provider = 2131034112;
    public static final int contact_json_resoure = 2131034113;
  }
  public static final class layout {
  }
  public static final class id {
  }
  public static final class drawable {
  }
  public static final class bool {
    public static final int multi_window_enabled = 2131099648;
  }
  public static final class attr {
  }
}
