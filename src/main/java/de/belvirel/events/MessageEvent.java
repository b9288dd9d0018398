/*
 * Carries a text for the user and whether to show it as a toast.
 */
package de.belvirel.events;

/**
 * Provide a message visible from user.
 *
 */
public class MessageEvent {
    public final String message;
    public boolean showToast;

    /**
     * Defaults showToast to true.
     */
    public MessageEvent(String message){
        this(message, true);
    }

    public MessageEvent(String message, boolean showToast) {
        this.message = message;
        this.showToast = showToast;
    }
}
