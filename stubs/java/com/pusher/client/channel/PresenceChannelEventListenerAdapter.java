// Stands in for a no-op PresenceChannelEventListener adapter that the served pusher-java-client
// (2.4.4) does not contain. Written for de.belvirel.background.PusherManager, which overrides
// only onEvent.
package com.pusher.client.channel;

import java.util.Set;

public abstract class PresenceChannelEventListenerAdapter implements PresenceChannelEventListener {

    @Override
    public void onUsersInformationReceived(String channelName, Set<User> users) {
    }

    @Override
    public void userSubscribed(String channelName, User user) {
    }

    @Override
    public void userUnsubscribed(String channelName, User user) {
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
    }
}
