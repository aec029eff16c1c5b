package us.evnovik.lisa.endpoint.core;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}
}
