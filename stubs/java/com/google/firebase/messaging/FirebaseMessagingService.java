// Stand-in for Firebase's FirebaseMessagingService: the real one needs the maker's Firebase project,
// Google Play services and Google's servers, none of which exist here. A message the service is
// started with (extras "from" and the data strings) goes to onMessageReceived, as Play services does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

}
