/*
 * Contract for updating and deleting categories, posts and points of interest, loading content
 * through a RestInterface, and scanning storage paths for files. Payloads are passed as untyped
 * Object values, so implementers must cast them.
 */
package de.belvirel.interfaces;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.UUID;

public interface HotelApp {

    /**
     * Constant count of five, reachable by implementers and callers as
     * HotelApp.SERVICE_ITEMS_COUNT.
     */
    int SERVICE_ITEMS_COUNT = 5;

    void categoryUpdate(Object category, String cmsId, String lang, RestInterface cb);

    void postUpdate(Object post, String cmsId, RestInterface rest);

    void categoryDelete(String id);

    void postDelete(String id, String cmsId);

    void loadSdCardFiles(String path, String root, boolean isMusic);

    /**
     * The set of point-of-interest ids is passed in alongside the language and a full-load flag.
     */
    void loadCms(Context context, RestInterface rest, String id, UUID deviceId, HashSet<String> poi_ids, String lang, boolean full);

    void poiUpdate(Object poi, HashSet<String> poi_ids, boolean loadNewCms);

    Object initVideoThumb(Activity activity);
}
