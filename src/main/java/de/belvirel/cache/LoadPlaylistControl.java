package de.belvirel.cache;

/**
 * Lets the caller of PlaylistCache.loadPlaylistToDatabaseMain stop the load and follow its
 * progress.
 */
public interface LoadPlaylistControl {

    /**
     * @return true when loading must stop now
     */
    boolean checkIfStopped();

    /**
     * @param index     1-based index of the media being loaded
     * @param totalSize number of media to load
     */
    void notifyProgress(int index, int totalSize);
}
