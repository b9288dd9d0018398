// Stands in for the optional RFID module that de.belvirel.Feature.createRfid loads by reflection
// (com.rfid.RfidManagerImpl): on a device it reads cards from a serial or USB reader, looks for a
// Lucy access server on the network and drives the relay of a turnstile. None of that hardware is
// here: a card is presented with present(uid), as the reader would report it; the relay is a state
// that is logged and closes itself after the turnstile delay; there are no serial ports and no Lucy
// server is searched for. Written from its callers in de.belvirel (RfidManager, RfidApi and
// RfidApiImpl, which does the check-in).
package com.rfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import de.belvirel.interfaces.LogConsumer;
import de.belvirel.interfaces.RelayManagerInterface;
import de.belvirel.interfaces.RfidApi;
import de.belvirel.interfaces.RfidManager;
import de.belvirel.interfaces.SimpleCallback;
import de.lorletec.common.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RfidManagerImpl implements RfidManager, RelayManagerInterface {
    private static final String TAG = "DBG.RfidManager";
    private static final int RELAY_CLOSE_DELAY_SEC = 5;

    private static volatile RfidManagerImpl instance;

    private final RfidApi api;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** cards are handed to the api on the reader's own thread, as the reader reports them */
    private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> new Thread(r, "rfid-reader"));
    private final Runnable autoClose = this::closeRelay;
    private final List<String> logLines = new ArrayList<>();
    private LogConsumer<String> logConsumer;
    private volatile boolean reading;
    private volatile boolean relayOpen;
    private volatile String lastCard;
    private int relayCloseDelaySec;
    private String mode;

    /**
     * @param withRelay false in the solarium app, which has no turnstile relay
     */
    public RfidManagerImpl(Context context, RfidApi api, Lifecycle lifecycle, SharedPreferences prefs, boolean withRelay) {
        this.api = api;
        this.prefs = prefs;
        mode = prefs.getString("key_rfid_mode", "serial");
        // the settings screen keeps the delay as text
        relayCloseDelaySec = parseInt(prefs.getAll().get("key_turnstile_delay"), RELAY_CLOSE_DELAY_SEC);
        if (withRelay) {
            api.setRelayManager(this);
        }
        instance = this;
    }

    /**
     * A card is held to the reader: its uid goes to the check-in while the app is logged in. Returns
     * false when no reader is running.
     */
    public static boolean present(String uid) {
        RfidManagerImpl m = instance;
        if (m == null || !m.reading) {
            return false;
        }
        m.reader.execute(() -> m.read(uid));
        return true;
    }

    private void read(String uid) {
        lastCard = uid;
        log("card " + uid);
        api.cardFound(uid);
    }

    public boolean isRelayOpen() {
        return relayOpen;
    }

    @Override
    public void onLogin() {
        reading = true;
        log("reader started (" + mode + ")");
    }

    @Override
    public void onLogoff() {
        reading = false;
        api.logoff();
        closeRelay();
        log("reader stopped");
    }

    @Override
    public void login(String poi, String project) {
        api.login(poi, project);
    }

    @Override
    public void fireTestCheckin() {
        String card = lastCard;
        if (card != null) {
            reader.execute(() -> read(card));
        }
    }

    @Override
    public void searchLucyServer(SimpleCallback<String> callback) {
        // no network discovery here: nothing is found
        log("no Lucy server found");
        main.post(callback::onError);
    }

    @Override
    public void setupLucy() {
        // RfidApiImpl takes (settings enabled, project enabled, import data, server, login, password,
        // device uid); empty login/password/uid make it use its own defaults
        api.setupLucy(prefs.getBoolean("lucy_enabled", false), prefs.getBoolean("lucy_proj_enabled", false),
                prefs.getBoolean("lucy_import_data", false), prefs.getString("lucy_server", ""),
                prefs.getString("lucy_login", ""), prefs.getString("lucy_pass", ""), prefs.getString("lucy_device_uid", ""));
    }

    @Override
    public void openRelay() {
        relayOpen = true;
        log("relay open");
        main.removeCallbacks(autoClose);
        main.postDelayed(autoClose, relayCloseDelaySec * 1000L);
    }

    @Override
    public void closeRelay() {
        main.removeCallbacks(autoClose);
        if (relayOpen) {
            relayOpen = false;
            log("relay closed");
        }
    }

    @Override
    public void setRfidMode(String value) {
        mode = value;
        log("mode " + value);
    }

    @Override
    public boolean isModeSerial() {
        return "serial".equals(mode);
    }

    @Override
    public boolean setSerialPort(String serialPort) {
        // there are no serial ports to open
        return false;
    }

    @Override
    public void scanRfid() {
        api.scanQr();
    }

    @Override
    public String[] getSerialPorts() {
        return new String[0];
    }

    @Override
    public void allowOpenTurnstileWithoutInternet(boolean b) {
        api.allowOpenTurnstileWithoutInternet(b);
    }

    @Override
    public void setRelayAutocloseDelaySec(Integer relayAutocloseDelaySec) {
        if (relayAutocloseDelaySec != null) {
            relayCloseDelaySec = relayAutocloseDelaySec;
        }
    }

    @Override
    public void setEsolutionCheckinDevice(String esolutionCheckinDevice) {
        api.setEsolutionCheckinDevice(esolutionCheckinDevice);
    }

    @Override
    public void setEsolutionProjectEnabled(boolean enabled) {
        api.setEsolutionProjectEnabled(enabled);
    }

    @Override
    public void setLucyServerManual(String value) {
        api.setLucyServer(value);
    }

    @Override
    public void setLucyBasicAuthLogin(String value) {
        api.setLucyBasicAuthLogin(value);
    }

    @Override
    public void setLucyBasicAuthPass(String value) {
        api.setLucyBasicAuthPass(value);
    }

    @Override
    public void setLucyDeviceUid(String value) {
        api.setLucyDeviceUid(value);
    }

    @Override
    public void setLucySettingsEnabled(boolean enabled) {
        api.setLucySettingsEnabled(enabled);
    }

    @Override
    public void setImportLucy(boolean importLucy) {
        api.setImportLucy(importLucy);
    }

    @Override
    public void clearLogs() {
        synchronized (logLines) {
            logLines.clear();
        }
        main.post(() -> {
            if (logConsumer != null) logConsumer.setList(new ArrayList<>());
        });
    }

    @Override
    public void setLogConsumer(LogConsumer<String> consumer) {
        logConsumer = consumer;
        synchronized (logLines) {
            consumer.setList(new ArrayList<>(logLines));
        }
    }

    @Override
    public void clearLogConsumer() {
        logConsumer = null;
    }

    @Override
    public void log(String line) {
        L.d(TAG, line);
        synchronized (logLines) {
            logLines.add(line);
        }
        main.post(() -> {
            if (logConsumer != null) logConsumer.appendList(line);
        });
    }

    private static int parseInt(Object s, int def) {
        try {
            return s == null ? def : Integer.parseInt(String.valueOf(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
