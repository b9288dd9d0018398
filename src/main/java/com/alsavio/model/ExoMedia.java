/*
 * Wraps a media URL for playback. It swaps in an RTMP data source factory when needed and resolves
 * the URI, preferring a file from the media cache when one is available.
 */
package com.alsavio.model;

import android.net.Uri;

import com.alsavio.factory.RtmpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;

import de.lorletec.common.interfaces.MediaCacheInt;

import java.io.File;

public class ExoMedia {
    private static final String TAG = "DBG.ExoMedia";

    private static final boolean DEBUG = false;

    public static final String URL_MUSICSTREAM = "music2biz.com";

    public boolean autostart;

    public boolean fromCache;

    public DataSource.Factory source;
    public Uri uri;

    public ExoMedia(String url, DataSource.Factory source, MediaCacheInt mediaCache, boolean autostart) {
        this.autostart = autostart;
        this.source = source;
        // An rtmp URL always ends up with an RtmpDataSource.Factory; any other factory the caller
        // passed is replaced.
        if(url.startsWith("rtmp") && !(source instanceof RtmpDataSource.Factory)) {
            this.source = new RtmpDataSource.Factory();
        }
        uri = getUri(url, mediaCache);
    }

    private Uri getUri(String url, MediaCacheInt mediaCache) {
        // RTMP, asset and music-stream URLs, and a null cache, skip the cache lookup and are
        // parsed as given.
        if(url.startsWith("rtmp") || url.startsWith("assets") || url.contains(URL_MUSICSTREAM) || mediaCache == null) {
            return Uri.parse(url);
        }
        File file = mediaCache.getFile(url);
        if(file != null) {
            // Set only here, so it is true just when uri points to a cached local file.
            fromCache = true;
            return Uri.fromFile(file);
        }
        // not cached - use the original url
        return Uri.parse(url);
    }
}
