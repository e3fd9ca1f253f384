package storestandin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.store.push.PushManager;

import java.util.UUID;

/**
 * STAND-IN for the push service, which can't be had here (see README.md).
 *
 * It gives a registration id, and lets a test's own call deliver a message to the app's push
 * receiver: a broadcast with the action {@link PushManager#ACTION_PUSH_MESSAGE} whose extras are
 * the message.
 */
public final class PushService {

    private static String sRegistrationId;

    private PushService() {
    }

    /**
     * @return the registration id of this device for the sender.
     */
    public static synchronized String register(String senderId) {
        if (sRegistrationId == null) {
            sRegistrationId = senderId + ":" + UUID.randomUUID().toString();
        }
        return sRegistrationId;
    }

    public static synchronized void unregister() {
        sRegistrationId = null;
    }

    /**
     * For tests only: delivers a message to the app's push receiver.
     */
    public static void deliver(Context context, Bundle message) {
        Intent intent = new Intent(PushManager.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(message);
        context.sendBroadcast(intent);
    }
}
