package com.dorvaza.cms.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dorvaza.cms.tv";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String TV_API_BASE_URL = "https://cms-backend.example/api";
  public static final String TV_UPDATE_MANIFEST_URLS = "https://cms-backend.example/api/tv/app-version,https://tv-updates.example/update/manifest.json";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.4.10";
}
