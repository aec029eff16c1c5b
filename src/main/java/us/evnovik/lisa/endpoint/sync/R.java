package us.evnovik.lisa.endpoint.sync;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}
}
