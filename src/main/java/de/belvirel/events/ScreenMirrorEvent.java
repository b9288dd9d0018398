package de.belvirel.events;

public class ScreenMirrorEvent {
    /**
     * true if the service is started, false if it is stopped
     */
    public boolean isStart;

    /**
     * true means the service started, false means it stopped.
     */
    public ScreenMirrorEvent(boolean b) {
        isStart = b;
    }
}
