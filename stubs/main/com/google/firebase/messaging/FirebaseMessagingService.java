/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService, which needs Google Play services and
 * Google's servers: a plain service whose messages the host hands to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
