/*
 * Query contract for posts, categories, points of interest, playlists and devices. Every result
 * comes back as an untyped Object that callers must cast.
 */
package de.belvirel.interfaces;

import java.util.UUID;

public interface RestInterface {

    Object getPostsList(String nin_types, String postIds);

    Object getPostsCategories(String types);

    Object getPoi(String id, String selectedFields, String translationLanguage, boolean forDevice);

    Object getCategory(String id);

    Object getPlaylistForDevice(String deviceId);


    Object getCreateUpdateDevicesQuery(UUID deviceId);
}
