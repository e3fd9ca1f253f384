package com.ralvavan.store.push.notification;

/**
 * A class the push receiver instantiates to handle the push notifications.
 */
public interface IPushNotificationListenerCreator {
}
