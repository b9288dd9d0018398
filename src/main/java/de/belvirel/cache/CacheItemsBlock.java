/*
 * Pairs a URL with the cached media records that share it, plus a media type.
 */
package de.belvirel.cache;

import de.belvirel.database.model.MediaDB;
import de.belvirel.model.MediaType;

import java.util.ArrayList;
import java.util.Map;

public class CacheItemsBlock  {
    public String url;
    public MediaType type;

    public ArrayList<MediaDB> mediaDBList;

    public CacheItemsBlock(String url, MediaType type, ArrayList<MediaDB> mediaDBList) {
        this.url = url;
        this.type = type;
        this.mediaDBList = mediaDBList;
    }

    /**
     * Type comes from the first list element, or UNKNOWN when that element is null; an empty list
     * makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public CacheItemsBlock(Map.Entry<String, ArrayList<MediaDB>> mediaDBs) {
        this.url = mediaDBs.getKey();
        this.mediaDBList = mediaDBs.getValue();

        MediaDB mediaDB = mediaDBList.get(0);
        if(mediaDB!=null)
            this.type = mediaDB.getMediaType();
        else
            this.type = MediaType.UNKNOWN;
    }

    /**
     * Leaves type and mediaDBList null.
     */
    public CacheItemsBlock(String url) {
        this.url = url;
    }

}
