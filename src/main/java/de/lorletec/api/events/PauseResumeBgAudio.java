package de.lorletec.api.events;

/**
 * Posted on the EventBus to pause (true) or resume (false) the background music.
 */
public class PauseResumeBgAudio {

    public final boolean pause;

    public PauseResumeBgAudio(boolean pause) {
        this.pause = pause;
    }
}
