/*
 * Receives push messages and refreshed device tokens. A new token is stored through UserSession.
 * An incoming message's title and body come from its notification payload if present, otherwise
 * from the "title" and "body" data keys. They are then handed to one of two Constants helpers,
 * chosen by Android version.
 */
package com.nordator.teslainverter.Services;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.UserSession;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);
        UserSession.getInstance().setDeviceId(getApplicationContext(), deviceToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Any exception here is printed and swallowed, so one malformed message does not crash the
        // service. Missing data keys just yield null strings.
        try {
            if (remoteMessage.getNotification() != null) {
                handleNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            } else {
                handleNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleNotification(String... message) {
        try {
            // message[0] is the title and message[1] is the body, in the order both call sites
            // pass them.
            Log.e("testingNotification", "title : " + message[0] + "\nmessage : " + message[1] + "\n");

            sendNotificationNow(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotificationNow(String[] message) {

        // VERSION_CODES.O is API level 26, so devices at or above it take the first helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //for oreo
            Constants.getInstance().messageNotificationForOreo(getApplicationContext(), message[0], message[1]);

        } else
            Constants.getInstance().messageNotificationBelowOreo(getApplicationContext(), message[0], message[1]);

    }

}
