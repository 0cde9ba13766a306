package de.quarinix.briefing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.quarinix.briefing";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.0";
  public static final int VERSION_CODE = 7;
  // Field from default config.
  public static final String DEFAULT_SERVER_URL = "${server.url}";
  public static final String DEFAULT_ISSUER_URL = "${issuer.url}";
}
