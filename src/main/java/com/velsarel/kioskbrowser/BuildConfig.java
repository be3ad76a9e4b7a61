package com.velsarel.kioskbrowser;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velsarel.kioskbrowser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 426;
  public static final String VERSION_NAME = "2.9.9";
  public static final Boolean PRO_VERSION = Boolean.parseBoolean("false");
  public static final String DEFAULT_FOLDER = "kioskbrowser";
  public static final Boolean DISABLE_PERMISSIONS_PROMPT = Boolean.parseBoolean("false");
  public static final Boolean EMBEDDED_ERROR_PAGE = Boolean.parseBoolean("false");
  public static final String EMBED_ERROR_PAGE_URL = "file:///android_asset/error.htm";
  public static final Boolean ENABLE_HOTSPOT_ON_STARTUP = Boolean.parseBoolean("false");
  public static final Boolean F5_REFRESHES_PAGE = Boolean.parseBoolean("true");
  public static final Boolean FORCE_APP_ICON = Boolean.parseBoolean("false");
  public static final Boolean FORCE_APP_ICON_ALTERNATIVE = Boolean.parseBoolean("false");
  public static final Boolean FORCE_JSON_CONFIG_DOWNLOAD_FIRST_LAUNCH = Boolean.parseBoolean("false");
  public static final Boolean FORCE_PUSHY = Boolean.parseBoolean("false");
  public static final Boolean FORCE_STANDALONE_MODE = Boolean.parseBoolean("false");
  public static final Boolean GUIDE_LOCK_SCREEN_SETTINGS = Boolean.parseBoolean("false");
  public static final Boolean HIDE_KIOSK_URL_SETTING = Boolean.parseBoolean("false");
  public static final Boolean HIDE_LICENSING = Boolean.parseBoolean("false");
  public static final Boolean HIDE_PASSWORD_HINT = Boolean.parseBoolean("false");
  public static final String LICENCE_KEY = null;
  public static final Boolean OFFLINE_ACTIVATION = Boolean.parseBoolean("false");
  public static final Boolean PREF_HIDE_REMOTE = Boolean.parseBoolean("false");
  public static final Boolean PREVENT_NON_COMPANY_URL = Boolean.parseBoolean("false");
  public static final Boolean PREVENT_PLAY_PURCHASE = Boolean.parseBoolean("false");
  public static final Boolean REGISTER_REMOTE_ON_WIFI_CONNECT = Boolean.parseBoolean("false");
  public static final Boolean REGISTER_REMOTE_WITH_SERIAL = Boolean.parseBoolean("false");
  public static final String REGISTRATION_KEY = "";
  public static final String SECURITY_MODULE_PACKAGE_ID = "com.velsarel.kioskbrowsersec";
  public static final Boolean SHOW_CUSTOM_RECOVERY_ICON = Boolean.parseBoolean("false");
  public static final Boolean SHOW_CUSTOM_STATUS_BAR = Boolean.parseBoolean("true");
  public static final Boolean TRANSPARENT_NAVIGATION = Boolean.parseBoolean("false");
}
