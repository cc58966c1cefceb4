package us.jalrelin.app;

/**
 * The build constants an Android Gradle build generates for the app module; this Maven build has
 * no generator, so they are declared here.
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "us.jalrelin.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.1.0";
}
