/*
 * Stand-in for Firebase Messaging's FirebaseMessaging, which needs Google Play services and
 * Google's servers: it hands out a token of its own making, the same one for the whole process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString().replace("-", "");

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public Task<String> getToken() {
    return new Task<>(token, null);
  }
}
