package de.lorletec;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient of the app. Users that need other settings derive their client
 * with getInstance().newBuilder(), so all of them share its connection pool and dispatcher.
 */
public class OkHttp {

    private static volatile OkHttpClient instance;

    /**
     * Creates the shared client up front, e.g. in Application.onCreate.
     */
    public static void init() {
        getInstance();
    }

    public static OkHttpClient getInstance() {
        if (instance == null) {
            synchronized (OkHttp.class) {
                if (instance == null) {
                    instance = new OkHttpClient.Builder().build();
                }
            }
        }
        return instance;
    }
}
