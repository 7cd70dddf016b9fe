package net.raltevan.stickit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.raltevan.stickit";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String CONTENT_PROVIDER_AUTHORITY = "net.raltevan.stickit.stickercontentprovider";
}
