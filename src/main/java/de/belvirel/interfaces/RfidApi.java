/*
 * Extends RfidCard's card-found hook with login, logoff, QR scanning, a relay hook, UI status
 * posting, and setters for two backend configurations. Settings arrive either one at a time or all
 * together through setupLucy.
 */
package de.belvirel.interfaces;

public interface RfidApi extends RfidCard {
    void allowOpenTurnstileWithoutInternet(boolean allow);

    void login(String deviceUid, String baseUrl);

    void scanQr();

    void logoff();

    void setRelayManager(RelayManagerInterface r);

    void postRfidUiUpdate(boolean connected, String backendName, boolean isRfidMode);

    void setEsolutionCheckinDevice(String esolutionCheckinDevice);
    void setEsolutionProjectEnabled(boolean enable);

    void setLucyServer(String lucyServer);

    void setLucyBasicAuthLogin(String lucyBasicAuthLogin);

    void setLucyBasicAuthPass(String lucyBasicAuthPass);

    void setLucyDeviceUid(String lucyDeviceUid);

    void setLucyProjectEnabled(boolean enable);

    void setImportLucy(boolean importLucy);
    /**
     * Takes the whole server configuration in one call, with flags choosing basic auth, device UID
     * use and a secure connection.
     */
    void setupLucy(boolean useBasic, boolean useDeviceUid, boolean lucyUseSecure, String lucyServer, String username, String password, String deviceUid);

    void setLucySettingsEnabled(boolean enabled);
}
