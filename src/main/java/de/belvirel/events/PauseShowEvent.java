package de.belvirel.events;

/**
 * Fired to pause the show.
 *
 */
public class PauseShowEvent {

    public boolean silent;

    /**
     * Without an argument, silent stays false.
     */
    public PauseShowEvent() {
    }

    public PauseShowEvent(boolean silent) {
        this.silent = silent;
    }
}
