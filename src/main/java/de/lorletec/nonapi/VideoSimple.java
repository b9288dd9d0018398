/*
 * Lightweight video descriptor, built either from a bare url or from a PlaylistMedia.
 */
package de.lorletec.nonapi;

import de.lorletec.api.model.playlist.PlaylistMedia;

public class VideoSimple {
    public String url;
    public String thumbUrl;
    public String title;
    public int duration;

    public VideoSimple(String url) {
        this.url = url;
    }

    /**
     * Copies url and thumbnail through the media's getters, takes title directly, and narrows
     * duration to int with a cast.
     */
    public VideoSimple(PlaylistMedia media) {
        this.url = media.getVideoUrl();
        this.thumbUrl = media.getThumb();
        this.title = media.title;
        this.duration = (int) media.duration;
    }
}
