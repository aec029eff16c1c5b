package us.evnovik.lisa.endpoint;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ravyn_crest = 2131230969;

    public static int mother_lisa_avatar = 2131230917;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int Theme_RnkLisaEndpoint = 2131755641;

    private style() {}
  }
}
