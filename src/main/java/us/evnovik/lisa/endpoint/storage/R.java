package us.evnovik.lisa.endpoint.storage;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}
}
