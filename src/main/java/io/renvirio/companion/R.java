package io.renvirio.companion;

/**
 * Generated resource ids.
 */
public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165277;
    public static int ic_launcher_foreground = 2131165278;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int a11y_service_desc = 2131558400;
    public static int a11y_service_label = 2131558401;
    public static int app_name = 2131558430;

    private string() {}
  }

  public static final class xml {
    public static int cat_accessibility_service = 2131755008;

    private xml() {}
  }
}
