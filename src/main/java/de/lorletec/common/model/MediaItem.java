/*
 * A mutable node of a media tree, in which folders hold child items and leaves are local or CMS
 * videos chosen by type.
 */
package de.lorletec.common.model;

import java.util.ArrayList;

public class MediaItem {
    public static final int TYPE_LOCAL_VIDEO = 1;
    public static final int TYPE_CMS_VIDEO = 2;
    public static final int TYPE_FOLDER = 0;

    public int type;
    public String path;
    public String title;
    public String id;
    public String thumbUrl;
    /**
     * Child items, which a folder uses.
     */
    public ArrayList<MediaItem> childs;
    public boolean retrieved;

    public MediaItem(int type) {
        this.type = type;
    }
}
