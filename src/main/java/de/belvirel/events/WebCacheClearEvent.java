package de.belvirel.events;

/**
 * Fired to clear WebView cache.
 *
 */
public class WebCacheClearEvent {
}
