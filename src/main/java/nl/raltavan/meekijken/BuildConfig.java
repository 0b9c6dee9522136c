package nl.raltavan.meekijken;

/** Config van dit app-ontwerp (debug of release), voor alle bestanden. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.raltavan.meekijken.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String RELAY_URL = "https://relay-server.example";
  public static final String VERSION_NAME = "1.2.0-debug";
  public static final int VERSION_CODE = 3;
}
