/*
 * Logs in with a club id, stores the login in Preferences, then loads extra data that depends on
 * the build. The default build gets project settings. The solarium build gets poi details, RFID
 * data and the device record, and the hotel build gets its CMS content. Image URLs gathered in
 * pendingImages are then passed to MediaCache for background loading with the supplied callback,
 * and the login is marked with pendingDownloads. A null login skips all of this and is returned
 * unchanged.
 */
package de.belvirel.jobs;

import de.belvirel.BuildConfig;
import de.belvirel.FlavorManager;
import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.LoginClubIdEvent;
import de.belvirel.helper.DeviceUuidFactory;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.HotelApp;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.Project;
import de.lorletec.common.interfaces.MediaCacheContentProvider;
import de.lorletec.common.utils.Empty;

import java.util.HashSet;
import java.util.UUID;

public class LoginClubIdJob extends BaseJob<LoginFromClubId, LoginClubIdEvent> {
    private String clubId;
    /**
     * The caller's set is filled during the run, for example with the solarium thumb, before
     * downloading starts. It must not be null when the solarium path finds a thumb.
     */
    private HashSet<String> pendingImages;
    private MediaCacheContentProvider imagesDownloadCallback;

    public LoginClubIdJob(String clubId, HashSet<String> pendingImages, MediaCacheContentProvider imagesDownloadCallback, String eventId) {
        super(eventId);
        this.clubId = clubId;
        this.pendingImages = pendingImages;
        this.imagesDownloadCallback = imagesDownloadCallback;
    }

    @Override
    protected LoginFromClubId getApiResult() {
        final RestClient cl = RestClient.getInstance();
        LoginFromClubId l = cl.loginFromClubId(clubId);

        if (l != null) {
            // HACK: wir holen uns die Projekt settings
            if (!BuildConfig.IS_SOLARIUM_APP && !BuildConfig.IS_HOTEL_APP && l.poi != null) {
                // This runs before pref.login, so the login passed there already holds the
                // settings. If loading fails, the poi keeps its existing project.
                Project p = cl.loadProjectSettings(l.poi.getProjectId(), "settings.enableEsolution,settings.enableEsolutionCheckin,settings.enableQueueFeature");
                if (p != null) {
                    l.poi.setProject(p);
                }
            }

            final Preferences pref = Preferences.getInstance();

            pref.login(l);

            if (BuildConfig.IS_SOLARIUM_APP) {
                loadSolariumAppData(cl, pref, l);
            } else if (BuildConfig.IS_HOTEL_APP) {
                loadHotelAppData(cl, l);
            }

            if (!Empty.is(pendingImages)) {
                // wir starten das loading im Hintergrund
                MediaCache.getInstance().startLoadingUrls(pendingImages, imagesDownloadCallback);
                l.pendingDownloads = true;
            }
        }

        return l;
    }

    private void loadHotelAppData(RestClient cl, LoginFromClubId l) {
        final HotelApp app = FlavorManager.getFlavorApp();
        if (app == null) {
            return;
        }

        // pendingImages is passed in, so any URLs added to it are included in the download started
        // afterwards.
        app.loadCms(getApplicationContext(), cl, l.poi._id, DeviceUuidFactory.getDeviceUuid(getApplicationContext()), pendingImages, Preferences.getInstance().getLibraryFolder(), true);
    }

    private void loadSolariumAppData(RestClient cl, Preferences pref, LoginFromClubId l) {
        // in der Solarium-App laden wir zusaetzlich noch die Poi Info
        if (l.poi == null) {
            return;
        }

        // hole die Poi Infos
        final String SELECT = GetPoiJob.SELECT + GetPoiJob.SELECT_SOLARIUM + ",device.touch_app_settings.imageThumb";
        cl.getPoi(l.poi._id, "project,sub_project,sub_sub_project", SELECT, false);

        // Bild in die Liste der ausstehenden Downloads aufnehmen
        String thumb = l.poi.getKioskThumb();
        if (!Empty.is(thumb)) {
            pendingImages.add(thumb);
        }

        // holen uns die RFID Daten
        cl.getRfids(l.poi._id);

        // Without a device UUID, both the device lookup and the interval mark are skipped.
        UUID uuid = DeviceUuidFactory.getDeviceUuid(getApplicationContext());
        if (uuid == null) {
            return;
        }

        GetDevicesQueryJob.getAndCreateDevice(cl, uuid);
        pref.setGetDeviceIntervalPassed();
    }
}
