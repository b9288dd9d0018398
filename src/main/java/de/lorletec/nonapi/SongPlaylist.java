/*
 * Ordered list of song urls with a playback position and a window index. The url list is created
 * on the first add.
 */
package de.lorletec.nonapi;

import de.lorletec.common.utils.Empty;

import java.util.ArrayList;

/**
 * Playlist of song urls; equality is based on the urls only.
 */
public class SongPlaylist {

	public ArrayList<String> urls;
	public long position;
	public int windowIndex;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SongPlaylist)) return false;

		SongPlaylist that = (SongPlaylist) o;

		return urls != null ? urls.equals(that.urls) : that.urls == null;

	}

	@Override
	public int hashCode() {
		return urls != null ? urls.hashCode() : 0;
	}

	public void add(String url) {
		if (urls == null) {
			urls = new ArrayList<>();
		}
		urls.add(url);
	}

	public boolean isEmpty() {
		return Empty.is(urls);
	}

	/**
	 * size and get assume add has run at least once. With no list they throw NullPointerException,
	 * while isEmpty handles that case.
	 */
	public int size() {
		return urls.size();
	}

	public String get(int position) {
		return urls.get(position);
	}
}
