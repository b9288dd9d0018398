/*
 * Control contract for an RFID setup: login and logoff, mode and serial-port selection, relay open
 * and close, and backend settings. It also keeps a log that can be routed to a LogConsumer and
 * cleared.
 */
package de.belvirel.interfaces;

public interface RfidManager {

    void onLogin();

    void fireTestCheckin();

    void login(String email, String clientSecret);

    /**
     * The String-typed SimpleCallback is the only way a search result comes back, since the method
     * returns nothing.
     */
    void searchLucyServer(SimpleCallback<String> callback);

    void setupLucy();

    void openRelay();

    void onLogoff();

    void closeRelay();

    void setRfidMode(String value);

    boolean isModeSerial();

    boolean setSerialPort(String serialPort);

    void scanRfid();

    String[] getSerialPorts();
    void allowOpenTurnstileWithoutInternet(boolean b);

    void setRelayAutocloseDelaySec(Integer relayAutocloseDelaySec);

    void setEsolutionCheckinDevice(String esolutionCheckinDevice);

    void setEsolutionProjectEnabled(boolean enabled);
    void setLucyServerManual(String value);

    void setLucyBasicAuthLogin(String value);

    void setLucyBasicAuthPass(String value);

    void setLucyDeviceUid(String value);

    void setLucySettingsEnabled(boolean enabled);

    void clearLogs();
    /**
     * Takes a LogConsumer of String, matching the String lines passed to log; clearLogConsumer is
     * its counterpart.
     */
    void setLogConsumer(LogConsumer<String> logUiUpdateService);
    void clearLogConsumer();

    void log(String line);

    void setImportLucy(boolean importLucy);
}
