package de.belvirel;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fnTvProd";
  public static final int VERSION_CODE = 12206150;
  public static final String VERSION_NAME = "12206150";
  // Field from the product flavor: environment
  public static final String FLAVOR_environment = "Prod";
  // Field from the product flavor: product
  public static final String FLAVOR_product = "tv";
  // Field from the product flavor: company
  public static final String FLAVOR_company = "fn";
  // Field from the product flavor: APPLICATION_ID
  public static final String APPLICATION_ID = "de.belvirel.and.dgtsgn";
  // Field from the product flavor: CLOUDINARY_CLOUD_NAME
  public static final String CLOUDINARY_CLOUD_NAME = "YOUR_CLOUDINARY_CLOUD_NAME";
  // Field from the product flavor: LIVESTREAM_SERVER
  public static final String LIVESTREAM_SERVER = "livestream.example";
  // Field from the product flavor: PUSHER_APP_CLUSTER
  public static final String PUSHER_APP_CLUSTER = "eu";
  // Field from the product flavor: DEFAULT_LANGUAGE
  public static final String DEFAULT_LANGUAGE = "";
  // Field from the product flavor: BASE_URL
  public static final String BASE_URL = "https://rest-api.example/";
  // Field from the product flavor: COUNTER_WEB_URL
  public static final String COUNTER_WEB_URL = "http://counter.example/%poi%/%device%";
  // Field from the product flavor: LIVESTREAM_PREFIX
  public static final String LIVESTREAM_PREFIX = "demo";
  // Field from the product flavor: USER_AGENT_CUSTOM
  public static final String USER_AGENT_CUSTOM = "";
  // Field from the product flavor: PRIVACY_URL
  public static final String PRIVACY_URL = "https://privacy.example/de/agb/mobileApp";
  // Field from the product flavor: PUSHER_APP_KEY
  public static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
  // Field from the product flavor: AUTOUPDATE_ENABLED
  public static final Boolean AUTOUPDATE_ENABLED = Boolean.valueOf ("true");
  // Field from the product flavor: COURSES_ENABLED
  public static final Boolean COURSES_ENABLED = Boolean.valueOf ("true");
  // Field from the product flavor: QUEUE_ENABLED
  public static final Boolean QUEUE_ENABLED = Boolean.valueOf ("true");
  // Field from the product flavor: LOGIN_PREFER_SETUP_ID
  public static final Boolean LOGIN_PREFER_SETUP_ID = Boolean.valueOf ("true");
  // Field from the product flavor: FEATURE_FACE_DETECTION
  public static final Boolean FEATURE_FACE_DETECTION = Boolean.valueOf ("false");
  // Field from the product flavor: FEATURE_SCREEN_MIRRORING
  public static final Boolean FEATURE_SCREEN_MIRRORING = Boolean.valueOf ("false");
  // Field from the product flavor: FEATURE_WEBAPP_AS_HOME
  public static final Boolean FEATURE_WEBAPP_AS_HOME = Boolean.valueOf ("false");
  // Field from the product flavor: FITNESS_NATION_FAMILY
  public static final Boolean FITNESS_NATION_FAMILY = Boolean.valueOf ("true");
  // Field from the product flavor: TENANT_ID
  public static final String TENANT_ID = "YOUR_TENANT_ID";
  // Field from the product flavor: PROJECT_ID
  public static final String PROJECT_ID = "YOUR_PROJECT_ID";
  // Field from the product flavor: KIOSK_DEFAULT_URL
  public static final String KIOSK_DEFAULT_URL = "https://kiosk.example";
  // Field from the product flavor: KIOSK_HORIZONTAL_DEFAULT_URL
  public static final String KIOSK_HORIZONTAL_DEFAULT_URL = "https://kiosk-horizontal.example";
  // Field from the product flavor: KIOSK_DEFAULT_URL_NEW
  public static final String KIOSK_DEFAULT_URL_NEW = "https://kiosk-v2.example";
  // Field from the product flavor: KIOSK_HORIZONTAL_DEFAULT_URL_NEW
  public static final String KIOSK_HORIZONTAL_DEFAULT_URL_NEW = "https://kiosk-v2.example";
  // Field from the product flavor: IS_COUNTER_APP
  public static final Boolean IS_COUNTER_APP = Boolean.valueOf ("false");
  // Field from the product flavor: IS_HOTEL_APP
  public static final Boolean IS_HOTEL_APP = Boolean.valueOf ("false");
  // Field from the product flavor: IS_SOLARIUM_APP
  public static final Boolean IS_SOLARIUM_APP = Boolean.valueOf ("false");
  // Field from default config.
  public static final java.util.concurrent.atomic.AtomicBoolean IS_TESTING = new java.util.concurrent.atomic.AtomicBoolean(
    false);
}
