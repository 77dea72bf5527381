/*
 * Receives push-messaging callbacks. A new token is sent to the server only once personal info is
 * stored. Each incoming message, whatever its data, enqueues background work in
 * PushReceiverIntentService.
 */
package pt.garnelia.contact.utils;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pt.garnelia.contact.application.AppController;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Without stored personal info, the new token is only discarded here.
        if(AppController.getmInstance().getMyPreferences().getPersonalInfo() != null) {
            Log.d("NEW TOKEN", "Refreshed token: " + token);
            Utils.updateRegistrationTokenOnServer(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("notification", "onMessageReceived: " + remoteMessage.getData());

        Intent intent = new Intent(this, PushReceiverIntentService.class);
        PushReceiverIntentService.enqueueWork(this, intent);
    }
}
