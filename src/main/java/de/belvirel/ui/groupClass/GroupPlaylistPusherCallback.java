package de.belvirel.ui.groupClass;

/**
 * These methods are called from processEventTV and onSubscribed.
 */
public interface GroupPlaylistPusherCallback {
    /**
     * Called when the kiosk answers this device with STATUS_PONG_SERVER.
     */
    void onServerFound();

    /**
     * @param waitDelayMs Time in ms caching of playlist must wait.
     */
    void onForcePlay(long waitDelayMs);

    void onSubscribed();
}
