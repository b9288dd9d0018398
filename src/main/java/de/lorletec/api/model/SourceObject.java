/*
 * Content item with an owner, creation time, body text, media and optional like, comment and share
 * counters.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.modelR8.MediaSimple;

import java.util.Date;

public class SourceObject extends BaseResponse {
    public Profile owner;
    public Date created;
    public boolean has_video;
    public MediaContainer media;
    public String body_str;
    public Integer act_lke_count;
    public Integer act_cmn_count;
    public Integer act_share_count;

    /**
     * Copies has_video into the media container on each call before asking it for its media, so
     * the container's isVideo follows the current flag. Null media gives null.
     */
    public MediaSimple getSourceMedia() {
        if (media != null) {
            media.isVideo = has_video;
            return media.getMedia();
        }
        return null;
    }
}
