package de.belvirel.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.belvirel.DigitalSignageApp;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.L;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tracks whether the REST API can be reached. updateState() starts an asynchronous HEAD request to
 * the API's base URL; any HTTP answer counts as reachable, a network failure as not reachable.
 * mAvailable holds the result of the last check (true until a check fails). The callback hears
 * about every change, on the main thread (its listener restarts the background music player, which
 * only that thread may touch); a connectivity change of the device also starts a check while a
 * callback is set.
 */
public class PingClient {

    private static final String TAG = "DBG.PingClient";
    private static final boolean DEBUG = false;

    private static final long PING_TIMEOUT_SEC = 10;
    /**
     * Checks requested more often than this reuse the last result.
     */
    private static final long MIN_PING_INTERVAL_MS = 5000;

    public interface Callback {
        void onStateChanged(boolean connected);
    }

    private static volatile PingClient instance;

    public final AtomicBoolean mAvailable = new AtomicBoolean(true);

    private final AtomicBoolean inProgress = new AtomicBoolean(false);
    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile long lastPingAt;
    private volatile Callback callback;
    private BroadcastReceiver connectivityReceiver;

    public static void initialize(DigitalSignageApp app) {
        instance = new PingClient();
    }

    public static PingClient getInstance() {
        return instance;
    }

    private PingClient() {
        client = OkHttp.getInstance().newBuilder()
                .connectTimeout(PING_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(PING_TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Starts a check unless one is running or the last one is younger than MIN_PING_INTERVAL_MS.
     * Returns at once; the result lands in mAvailable.
     */
    public void updateState() {
        long now = SystemClock.elapsedRealtime();
        if (lastPingAt != 0 && now - lastPingAt < MIN_PING_INTERVAL_MS) return;
        if (!inProgress.compareAndSet(false, true)) return;
        lastPingAt = now;

        Request request = new Request.Builder()
                .url(RestClient.getInstance().getRetrofit().baseUrl())
                .head()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEBUG) L.d(TAG, "ping failed: " + e.getMessage());
                onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                onResult(true);
            }
        });
    }

    private void onResult(boolean available) {
        inProgress.set(false);
        boolean old = mAvailable.getAndSet(available);
        if (old == available) return;
        L.d(TAG, "API reachable: " + available);
        Callback cb = callback;
        if (cb != null) main.post(() -> cb.onStateChanged(available));
    }

    /**
     * Sets the listener for reachability changes and starts listening for connectivity changes,
     * which trigger a new check.
     */
    public synchronized void setCallback(Context context, Callback callback) {
        this.callback = callback;
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    lastPingAt = 0;
                    updateState();
                }
            };
            context.getApplicationContext().registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Drops the listener and stops listening for connectivity changes. Checks still work.
     */
    public synchronized void release(Context context) {
        callback = null;
        if (connectivityReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                L.e(TAG, e, "release");
            }
            connectivityReceiver = null;
        }
    }
}
