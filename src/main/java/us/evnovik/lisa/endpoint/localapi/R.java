package us.evnovik.lisa.endpoint.localapi;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}
}
