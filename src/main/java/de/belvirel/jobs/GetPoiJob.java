/*
 * Fetches point-of-interest data and posts it as events. With no poi id, every poi of the project
 * goes out in a PoiListSearchResultEvent. With an id, one poi is loaded with a field selection
 * that depends on the build, and only its id is posted in a PoiSearchResultEvent. Hotel builds
 * also collect image URLs from the poi through the flavor app and start caching them. When
 * offline, or on a network exception, the poi id saved in Preferences is posted instead, if one is
 * stored.
 */
package de.belvirel.jobs;

import de.belvirel.BuildConfig;
import de.belvirel.FlavorManager;
import de.belvirel.api.RestClient;
import de.belvirel.cache.MediaCache;
import de.belvirel.events.PoiListSearchResultEvent;
import de.belvirel.events.PoiSearchResultEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.interfaces.HotelApp;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.poi.Poi;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Job um Poi-Informationen zu holen
 */
public class GetPoiJob extends BaseJob {
    private static final String TAG = "DBG.GetPoiJob";
    private static final boolean DEBUG = false;

    /**
     * Each optional select fragment starts with a comma, so it can be appended straight onto
     * SELECT, which has no trailing comma.
     */
    public static final String SELECT_QUEUE =
            ",device.touch_app_settings.imageThumb" +
            ",device.touch_app_settings.color" +
            ",project.settings.enableQueueFeature" +
            ",sub_project.settings.enableQueueFeature" +
            ",sub_sub_project.settings.enableQueueFeature";

    public static final String SELECT_SOLARIUM =
            ",project.settings.enableLuci" +
            ",sub_project.settings.enableLuci" +
            ",sub_sub_project.settings.enableLuci";

    /**
     * Base field selection for non-hotel builds; onRun always appends SELECT_SOLARIUM to it.
     */
    public static final String SELECT = "id,device.touch_app_settings.template" +
            ",project.settings.enableEsolution" +
            ",project.settings.enableEsolutionCheckin" +
            ",sub_project.settings.enableEsolution" +
            ",sub_project.settings.enableEsolutionCheckin" +
            ",sub_sub_project.settings.enableEsolution" +
            ",sub_sub_project.settings.enableEsolutionCheckin";

    private String poiId;

    public GetPoiJob(String poiId, String eventId) {
        super(eventId);
        this.poiId = poiId;
    }

    @Override
    public void onRun() {
        // wir nehmen gleich den Cache, statt erst in der onNetworkException nachzuschauen
        if (NetworkUtil.isNetworkNotAvailable(getApplicationContext())
                && postCachedValue()) {
            return;
        }

        if (poiId == null) {
            // hole alle Pois des Projects - falls die Poi Id nicht gesetzt ist
            ArrayList<Poi> allPois = RestClient.getInstance().getPoisForProject();
            if (isCancelled()) {
                return;
            }
            post(new PoiListSearchResultEvent(allPois, eventId));
            return;
        }

        Poi poi;

        if (BuildConfig.IS_HOTEL_APP) {
            poi = RestClient.getInstance().getPoi(poiId, "services", "id,title,media.thumb.cloudinary_id,media.thumb.cloudinary_name,media.headers.cloudinary_id,media.headers.cloudinary_name,services.title,services.desc,services.media.cloudinary_id,services.media.cloudinary_name", false);
            // A cancelled job or a missing poi posts no event at all.
            if (isCancelled() || poi == null) {
                return;
            }
            HotelApp app = FlavorManager.getFlavorApp();
            if (app != null) {
                HashSet<String> urls = new HashSet<>();
                app.poiUpdate(poi, urls, true);
                // urls is filled by poiUpdate, and caching starts only if at least one URL was
                // added.
                if (!Empty.is(urls)) {
                    MediaCache.getInstance().startLoadingUrls(urls, null);
                }
            }

        } else {
            // Example: a solarium build sends SELECT + SELECT_SOLARIUM +
            // ",device.touch_app_settings.imageThumb". Any other build with QUEUE_ENABLED appends
            // SELECT_QUEUE instead, which holds imageThumb plus the colour and queue flags.
            String select = SELECT + SELECT_SOLARIUM;

            if (BuildConfig.IS_SOLARIUM_APP) {
                select += ",device.touch_app_settings.imageThumb";
            } else {
                if (BuildConfig.QUEUE_ENABLED) {
                    select += SELECT_QUEUE;
                }
            }

            // The three levels passed here match the project., sub_project. and sub_sub_project.
            // prefixes used in select.
            poi = RestClient.getInstance().getPoi(poiId, "project,sub_project,sub_sub_project", select, false);

            if (isCancelled() || poi == null) {
                return;
            }
        }

        // wir machen nur die Poi-Info
        post(new PoiSearchResultEvent(poi.getId()));
    }

    @Override
    protected void onNetworkException(ApiException throwable) {
        L.d(TAG, throwable, "network exception, trying to use cached data");
        if (isCancelled()) {
            return;
        }

        postCachedValue();
    }

    /**
     * Falls back to the poi id stored in Preferences. It returns false when none is stored, so
     * callers know nothing was posted.
     */
    private boolean postCachedValue() {
        String cachedPoiId = Preferences.getInstance().getPoiId();
        if (!Empty.is(cachedPoiId)) {
            post(new PoiSearchResultEvent(cachedPoiId));
            return true;
        }
        return false;
    }
}
