/*
 * Parceler-annotated class item holding a livestream URL, device ids, a different_sets flag,
 * index, videos, title and seats count.
 */
package de.lorletec.api.model.playlist;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel
public class PlaylistClassItem {
    public String livestreamUrl;

    public ArrayList<String> devices;

    public boolean different_sets;
    public int index;
    public ArrayList<PlaylistMedia> videos;
    public String title;
    public int seats;

    public PlaylistClassItem() {
    }

    /**
     * Sets only livestreamUrl; lists stay null and numbers zero.
     */
    public PlaylistClassItem(String url) {
        livestreamUrl = url;
    }
}
