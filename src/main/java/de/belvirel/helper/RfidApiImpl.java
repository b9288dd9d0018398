/*
 * Sends each scanned RFID card either to a pending registration scan or to one check-in backend,
 * then reports the outcome as EventBus dialog events and, for turnstiles, opens a relay. cardFound
 * chooses the path in a fixed order: a pending scan armed by scanQr takes the next card; otherwise
 * eSolution is used when a device id is set and its project flag allows it, then Lucy when its
 * settings and server are set and its project flag allows it, and otherwise the solarium or
 * default check-in, chosen by build flag. Configuration arrives through the setters, setupLucy and
 * login/logoff. The project flags are refreshed from the server once the Preferences recheck
 * interval has passed and a network is available. When offline access is allowed, several paths
 * open the relay before the server answers and then suppress the server's result dialog.
 */
package de.belvirel.helper;

import android.content.Context;
import android.util.Log;

import de.belvirel.BuildConfig;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.api.RestClient;
import de.belvirel.background.PusherManager;
import de.belvirel.events.RfidHardwareSelected;
import de.belvirel.events.ShowMessageDialogEvent;
import de.belvirel.interfaces.RelayManagerInterface;
import de.belvirel.interfaces.RfidApi;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.model.Project;
import de.lorletec.api.model.RfidResponse;
import de.lorletec.api.modelR8.lucy.model.CheckAccessBody;
import de.lorletec.api.modelR8.lucy.model.CheckAccessResponse;
import de.lorletec.api.modelR8.lucy.model.ImportByRfidBody;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.Strings;

import okhttp3.Credentials;

import org.greenrobot.eventbus.EventBus;

public class RfidApiImpl implements RfidApi {

    private static final String TAG = "DBG.RfidApi";
    private static final boolean DEBUG = true;

    private Context mContext;
    private RelayManagerInterface relayManager;
    /**
     * Armed by scanQr and consumed by the next card; processScanCard re-arms it when the card is
     * invalid, so the user can retry the registration.
     */
    private boolean pendingScan;
    /**
     * When true, the eSolution, Lucy and default paths treat an unavailable network as access
     * granted; the solarium path ignores it and uses its cached card list instead.
     */
    private boolean allowOpenTurnstileWithoutInternet;
    /**
     * Set by the constructor and login, cleared by logoff, and overwritten from Preferences
     * whenever allowLucy or allowEsolution refreshes the project settings.
     */
    private String mProject;
    private String mPoi;
    private boolean mEsolutionProjectEnabled;
    private String mEsolutionDeviceId;
    private String mLucyServer;
    private String mLucyDeviceUid;
    private String mLucyBasicAuthLogin;
    private String mLucyBasicAuthPass;
    private boolean mLucyProjectEnabled;
    /**
     * Also switched on by setLucyServer when it is given a non-empty server.
     */
    private boolean mLucySettingsEnabled;
    private boolean mImportLucyData;

    public RfidApiImpl(Context context, boolean openTurnstileWithoutInternet, String project, String poi) {
        mContext = context;
        allowOpenTurnstileWithoutInternet = openTurnstileWithoutInternet;
        mProject = project;
        mPoi = poi;
    }

    @Override
    public void cardFound(String rfid) {
        // A pending scan wins over every check-in path; the flag is cleared first so that only one
        // card is consumed.
        if (pendingScan) {
            pendingScan = false;
            processScanCard(rfid);
        } else {
            if(DEBUG) Log.d(TAG, "cardFound: " + rfid);
            // Order matters: allowEsolution may make a network call to refresh settings, and
            // allowLucy is evaluated only when eSolution is not used.
            if (allowEsolution()) {
                checkinEsolution(rfid, BuildConfig.IS_SOLARIUM_APP);
            } else if (allowLucy()) {
                checkinLucy(rfid, BuildConfig.IS_SOLARIUM_APP);
            } else {
                if (BuildConfig.IS_SOLARIUM_APP) {
                    checkinSolarium(rfid);
                } else {
                    checkinFn(rfid);
                }
            }
        }
    }

    private void checkinLucy(String rfid, Boolean isSolariumApp) {

        // Lucy identifies cards by a decimal string; when the conversion returns null the scan is
        // dropped without any dialog.
        String identifier = Strings.hexToDecimalString(rfid);
        if(identifier == null) {
            Log.d(TAG, "checkinLucy: identifier == null");
            return;
        }
        if(DEBUG) Log.d(TAG, "checkinLucy: identifier:" + identifier);

        // check network
        if (allowOpenTurnstileWithoutInternet && NetworkUtil.isNetworkNotAvailable(mContext)) {
            if(DEBUG) Log.d(TAG, "checkinLucy OpenTurnstile without WiFi");
            processLucyResult(isSolariumApp, true);
            return;
        }

        // device uid and basic auth
        String deviceUid;
        // With no device uid configured, a built-in value is decrypted and used instead.
        if (Empty.is(mLucyDeviceUid)) {
            String key = "32534F6D724466415657506C47394E39305237473652332F4B3179504A37504C354B5378626C4857396A553D0A";
            String enc = "D7659A81F30E7117FB84055443ADE670290DD0C1D66E4A70566240627958CFDD6506608234717ABC59F298F60A7CC882";
            deviceUid = Strings.decrypt(enc, Strings.decodePassword(key));
        } else {
            deviceUid = mLucyDeviceUid;
        }
        if(DEBUG) Log.d(TAG, "checkinLucy: login:" + mLucyBasicAuthLogin + " deviceUid:" + deviceUid);
        String authPair;
        // Configured credentials are used only when both login and password are set; if either is
        // empty, both built-in values replace them.
        if (Empty.is(mLucyBasicAuthLogin) || Empty.is(mLucyBasicAuthPass)) {
            String key = "32534F6D724466415657506C47394E39305237473652332F4B3179504A37504C354B5378626C4857396A553D0A";
            String user = "E3BDE85B16EE2182724DF6D4667E9B00F000F654DD1F59921FFD3AD678C9CE46";
            String password = "C9152ED7559A1B9FCA449C83921C01174ED97E606FBE779A8A7610AEF44E256C";
            authPair = Credentials.basic(Strings.decrypt(user, Strings.decodePassword(key)), Strings.decrypt(password, Strings.decodePassword(key)));
        } else {
            authPair = Credentials.basic(mLucyBasicAuthLogin, mLucyBasicAuthPass);
        }
        try {
            RestClient api = RestClient.getInstance();
            // The first request is sent with the body flag true, and its allowed field alone
            // decides the result, which is shown before any follow-up call so their failures
            // cannot change it.
            CheckAccessResponse response = api.checkinLucy(mLucyServer + "CheckAccess", authPair, new CheckAccessBody(identifier, deviceUid, true));
            processLucyResult(isSolariumApp, response.allowed);
            if (response.allowed) {
                try {
                    // The follow-up repeats the identifier and device uid with the flag false; its
                    // response is ignored, and an exception here or in the import is only logged.
                    api.checkinLucy(mLucyServer + "CheckAccess", authPair, new CheckAccessBody(identifier, deviceUid, false));
                    // The import runs only when enabled and a poi is set, which logoff clears.
                    if (mImportLucyData && !Empty.is(mPoi)) {
                        api.importLucyData(mPoi, mProject, new ImportByRfidBody(identifier));
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "checkinLucy after access", e);
                }
            }
        } catch (ApiException e) {
            Log.e(TAG, "checkinLucy", e);
            // A network-unavailable exception is handled like being offline when offline access is
            // allowed; any other error is shown as a dialog.
            if (allowOpenTurnstileWithoutInternet && e.isNetworkNotAvailable()) {
                processLucyResult(isSolariumApp, true);
            } else {
                EventBus.getDefault().post(new ShowMessageDialogEvent(e.error));
            }
        }

    }

    /**
     * Solarium builds show only a boolean dialog and never touch the relay; other builds show a
     * success or not-allowed text and open the relay only on a grant with a relay manager set.
     */
    private void processLucyResult(Boolean isSolariumApp, boolean allowed) {
        if(DEBUG) Log.d(TAG, "processLucyResult: isSolariumApp:" + isSolariumApp + " success:" + allowed);
        if (isSolariumApp) {
            EventBus.getDefault().post(new ShowMessageDialogEvent(allowed));
        } else {
            if (allowed) {
                EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.successful));
                if (relayManager != null) {
                    relayManager.openRelay();
                }
            } else {
                EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.not_allowed));
            }
        }
    }

    private boolean allowLucy() {

        // Without enabled settings and a server, Lucy is refused, and the cached project flag is
        // left untouched.
        if (!mLucySettingsEnabled || Empty.is(mLucyServer)) {
            if(DEBUG) Log.d(TAG, "allowLucy: false");
            return false;
        }

        Preferences preferences = Preferences.getInstance();
        // Outside the recheck interval or while offline, the last cached flag is returned; a null
        // project disables Lucy until the next refresh, and the result is stored back into
        // Preferences.
        if (preferences.isLucyProjectRecheckIntervalPassed() && !NetworkUtil.isNetworkNotAvailable(mContext)) {
            if(DEBUG) Log.d(TAG, "allowLucy. loadProjectSettings");
            mProject = preferences.getProjectId();
            Project project = RestClient.getInstance().loadProjectSettings(mProject, "settings.enableLuci");
            if (project == null) {
                mLucyProjectEnabled = false;
            } else {
                mLucyProjectEnabled = project.isLucyEnabled();
            }
            preferences.setLucyProjectEnabled(mLucyProjectEnabled, null);
        }
        if(DEBUG) Log.d(TAG, "allowLucy: " + mLucyProjectEnabled);
        return mLucyProjectEnabled;
    }

    private void checkinSolarium(String rfid) {
        try {
            if(DEBUG) Log.d(TAG, "checkinSolarium " + rfid);
            if(NetworkUtil.isNetworkNotAvailable(mContext)) {
                // Offline, a card is accepted only if its exact string is in the cached list.
                if (FlavorManager.getSolariumApp().getCachedRdifs().contains(rfid)) {
                    EventBus.getDefault().post(new ShowMessageDialogEvent(true));
                } else {
                    EventBus.getDefault().post(new ShowMessageDialogEvent(false));
                }
                return;
            }
            boolean canCheckin = RestClient.getInstance().checkinSolarium(rfid);
            EventBus.getDefault().post(new ShowMessageDialogEvent(canCheckin));
        } catch (ApiException e) {
            Log.e(TAG, "checkinSolarium", e);
            EventBus.getDefault().post(new ShowMessageDialogEvent(e.error));
        }
    }

    private boolean allowEsolution() {
        // eSolution requires a device id; otherwise it is refused without checking the project
        // flag.
        if (Empty.is(mEsolutionDeviceId)) {
            Log.d(TAG, "allowEsolution: mEsolutionDeviceId=null");
            return false;
        }

        Preferences preferences = Preferences.getInstance();
        // Refreshes like allowLucy; a null project disables eSolution and the result is written
        // back to Preferences.
        if (preferences.isEsolutionProjectRecheckIntervalPassed() && !NetworkUtil.isNetworkNotAvailable(mContext)) {
            if(DEBUG) Log.d(TAG, "allowEsolution. loadProjectSettings");
            mProject = preferences.getProjectId();
            Project project = RestClient.getInstance().loadProjectSettings(mProject, "settings.enableEsolution,settings.enableEsolutionCheckin");
            if (project == null) {
                mEsolutionProjectEnabled = false;
            } else {
                mEsolutionProjectEnabled = project.isEsolutionEnabled();
            }
            preferences.setEsolutionProjectEnabled(mEsolutionProjectEnabled, null);
        }
        if(DEBUG) Log.d(TAG, "allowEsolution: " + mEsolutionProjectEnabled + " DeviceId:" + mEsolutionDeviceId);
        return mEsolutionProjectEnabled;
    }

    private void processScanCard(String rfid) {
        if(DEBUG) Log.d(TAG, "pendingScan: " + rfid);
        // Invalid cards show a failure dialog for 1000 ms and re-arm the pending scan, so the next
        // card is again treated as a registration.
        if (!isValid(rfid)) {
            EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.register_rfid_fail, 1000L));
            pendingScan = true;
            return;
        }

        PusherManager.getInstance().onRfidScanned(rfid);
        EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.register_rfid_success, 1000L));
    }

    private void checkinFn(String rfid) {
        boolean relayForced = false;
        // Offline with a relay manager, the relay opens at once, but the request is still sent;
        // relayForced then silences its dialogs and stops a second opening.
        if (allowOpenTurnstileWithoutInternet && relayManager != null && NetworkUtil.isNetworkNotAvailable(mContext)) {
            if(DEBUG) Log.d(TAG, "checkinFn OpenTurnstileWithoutInternet");
            relayManager.openRelay();
            EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.successful));
            relayForced = true;
        }

        boolean doOpenRelay = false;
        try {
            if(DEBUG) Log.d(TAG, "checkinFn " + rfid + " relayOpened:" + relayForced);
            boolean isOut = RestClient.getInstance().checkinFn(rfid);
            if(DEBUG) Log.d(TAG, "checkinFn isOut:" + isOut);
            if (!relayForced) {
                // isOut picks the checked-out or checked-in text.
                EventBus.getDefault().post(new ShowMessageDialogEvent(isOut ? R.string.checked_out_success : R.string.checked_in_success));
            }
            doOpenRelay = true;
        } catch (ApiException e) {
            Log.e(TAG, "checkinFn", e);
            if (!relayForced) {
                EventBus.getDefault().post(new ShowMessageDialogEvent(e.error));
            }
        }

        // Any non-throwing reply counts as success, whether check-in or check-out, so the relay
        // opens in both cases.
        if (!relayForced && doOpenRelay == true && relayManager != null) {
            relayManager.openRelay();
        }
    }

    private void checkinEsolution(String rfid, boolean isSolariumApp) {

        // check network
        boolean relayForced = false;
        // Offline with offline access allowed, solarium builds report success and skip the
        // request; turnstile builds force the relay only when a relay manager exists, otherwise
        // relayForced stays false and the server's result is shown normally.
        if (NetworkUtil.isNetworkNotAvailable(mContext) && allowOpenTurnstileWithoutInternet) {
            if (isSolariumApp) {
                EventBus.getDefault().post(new ShowMessageDialogEvent(true));
                return;
            } else if (relayManager != null) {
                if(DEBUG) Log.d(TAG, "checkinEsolution OpenTurnstileWithoutInternet");
                relayManager.openRelay();
                EventBus.getDefault().post(new ShowMessageDialogEvent(R.string.successful));
                relayForced = true;
            }
        }

        // send request to API
        boolean doOpenRelay = false;
        try {
            if(DEBUG) Log.d(TAG, "checkinEsolution " + rfid + " relayOpened:" + relayForced);
            RfidResponse response = RestClient.getInstance().checkinEsolution(mEsolutionDeviceId, rfid);
            if(DEBUG) Log.d(TAG, "checkinEsolution res:" + response.success);
            if (!relayForced) {
                // Solarium builds show only the success flag and return, so they never open the
                // relay.
                if (isSolariumApp) {
                    EventBus.getDefault().post(new ShowMessageDialogEvent(response.success));
                    return;
                }
                EventBus.getDefault().post(new ShowMessageDialogEvent(response.message));
            }
            // The server message is shown whatever the outcome, but the relay opens only when
            // success is true.
            doOpenRelay = response.success;
        } catch (ApiException e) {
            Log.e(TAG, "checkinEsolution", e);
            if (!relayForced) {
                EventBus.getDefault().post(new ShowMessageDialogEvent(e.error));
            }
        }


        // Solarium builds get here only after the request threw, and they never open the relay.
        if (isSolariumApp) {
            return;
        }

        if (!relayForced && doOpenRelay == true && relayManager != null) {
            relayManager.openRelay();
        }
    }

    @Override
    public void setRelayManager(RelayManagerInterface relayManager) {
        this.relayManager = relayManager;
    }

    @Override
    public void allowOpenTurnstileWithoutInternet(boolean allow) {
        allowOpenTurnstileWithoutInternet = allow;
    }

    @Override
    public void setImportLucy(boolean importLucy) {
        mImportLucyData = importLucy;
    }

    @Override
    public void scanQr() {
        pendingScan = true;
    }

    @Override
    public void postRfidUiUpdate(boolean selected, String deviceName, boolean system) {
        EventBus.getDefault().post(new RfidHardwareSelected(selected, deviceName, system));
    }

    @Override
    public void setEsolutionCheckinDevice(String deviceId) {
        mEsolutionDeviceId = deviceId;
    }

    @Override
    public void setEsolutionProjectEnabled(boolean esolutionEnabled) {
        mEsolutionProjectEnabled = esolutionEnabled;
    }

    @Override
    public void setLucyProjectEnabled(boolean lucyProjectEnabled) {
        mLucyProjectEnabled = lucyProjectEnabled;
    }

    @Override
    public void setLucySettingsEnabled(boolean lucyEnabled) {
        mLucySettingsEnabled = lucyEnabled;
    }

    @Override
    public void setLucyServer(String server) {
        mLucyServer = server;
        // An empty server leaves the settings flag as it is, but allowLucy still refuses an empty
        // server.
        if (!Empty.is(server)) {
            mLucySettingsEnabled = true;
        }
    }

    @Override
    public void setLucyDeviceUid(String deviceUid) {
        mLucyDeviceUid = deviceUid;
    }

    @Override
    public void setLucyBasicAuthPass(String pass) {
        mLucyBasicAuthPass = pass;
    }

    @Override
    public void setLucyBasicAuthLogin(String login) {
        mLucyBasicAuthLogin = login;
    }

    /**
     * Replaces every Lucy field at once, nulls included; unlike setLucyServer it does not force
     * the settings flag on.
     */
    @Override
    public void setupLucy(boolean lucySettingsEnabled, boolean lucyProjectEnabled, boolean importLucyData,
                          String lucyServer,
                          String lucyBasicAuthLogin,
                          String lucyBasicAuthPass,
                          String lucyDeviceUid) {

        mLucyProjectEnabled = lucyProjectEnabled;
        mLucySettingsEnabled = lucySettingsEnabled;
        mLucyServer = lucyServer;
        mLucyBasicAuthLogin = lucyBasicAuthLogin;
        mLucyBasicAuthPass = lucyBasicAuthPass;
        mLucyDeviceUid = lucyDeviceUid;
        mImportLucyData = importLucyData;

    }

    @Override
    public void login(String poi, String project) {
        mPoi = poi;
        mProject = project;
    }

    @Override
    public void logoff() {
        // Clearing the poi stops Lucy imports until the next login.
        mPoi = null;
        mProject = null;
    }

    /**
     * An empty string is invalid, and so is any string that parses to int zero, such as "0" or
     * "000"; strings that do not parse, such as hex uids or numbers beyond int range, count as
     * valid.
     */
    public static boolean isValid(String rfid) {
        if (Empty.is(rfid)) {
            return false;
        }
        // a numeric uid of 0 is not a valid card
        try {
            if (Integer.parseInt(rfid) == 0) {
                return false;
            }
        } catch (NumberFormatException ignore) {
        }
        return true;
    }
}
