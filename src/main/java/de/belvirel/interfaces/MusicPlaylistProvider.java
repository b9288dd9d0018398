/*
 * Generic supplier of a music playlist of whatever type T the implementer chooses.
 */
package de.belvirel.interfaces;

public interface MusicPlaylistProvider<T> {
    T getMusicPlaylist();
}
