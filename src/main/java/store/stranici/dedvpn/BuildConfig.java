package store.stranici.dedvpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "store.stranici.dedvpn.dev";
  public static final String BUILD_TYPE = "beta";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.13.3";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/android/update.json";
}
