package us.evnovik.lisa.endpoint.models;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}
}
