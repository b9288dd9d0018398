/*
 * Contract to subscribe to one private channel for given events and to unsubscribe from a list of
 * channels.
 */
package de.belvirel.interfaces;

import java.util.List;

public interface PusherSubscribeInterface {

    void unsubscribePrivate(List<String> channel);

    void subscribePrivate(String channel, String... events);
}
