/*
 * Checks the messaging service's notifications, the rating prompt and where PreferencesStorage
 * writes. The service class is taken from the manifest, messages are handed straight to
 * onMessageReceived, and each notification's content intent is launched to see which URL the
 * WebView loads. The rating tests steer the prompt through the stored last_rating_request time.
 */
package de.fendania.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obreto.android.util.PreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import de.fendania.shop.push.MessagingService;
import de.fendania.shop.rating.Rating;
import de.fendania.shop.ui.DnsActivity;

/** Jobs 13 (push notification) and 14 (rating prompt), and the storage that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushAndRatingTest {
  private static final String BASE = BuildConfig.base_url + "index.php";

  @Test public void pushMessagePostsANotificationThatOpensItsDeepLink() throws Exception {
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Shop.app().getPackageName());
    // Takes the first service that the manifest registers for MESSAGING_EVENT, so the test uses
    // whatever class the manifest names.
    String name = Shop.app().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
    MessagingService service = (MessagingService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
    NotificationManager notifications = Shop.app().getSystemService(NotificationManager.class);

    // A relative deep link opens as BASE followed by its query.
    service.onMessageReceived(new RemoteMessage(Map.of("deeplink", "?cmd=Show/angebote"), new RemoteMessage.Notification("Angebot", "Neu im Shop")));
    Notification notification = shadowOf(notifications).getNotification(0);
    assertEquals("Angebot", shadowOf(notification).getContentTitle());
    assertEquals("Neu im Shop", shadowOf(notification).getContentText());
    assertEquals(Shop.app().getString(R.string.default_notification_channel_name),
        notifications.getNotificationChannel(notification.getChannelId()).getName());
    assertEquals(Shop.app().getColor(R.color.colorAccent), notification.color);
    assertEquals(R.drawable.ic_stat_launcher, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(BASE + "?cmd=Show/angebote", Shop.loaded(Shop.launch(tap)));
    // The second message is read at notification id 0 again, so it has replaced the first; its
    // absolute shop link is loaded unchanged.
    service.onMessageReceived(new RemoteMessage(Map.of("deeplink", BASE + "?cmd=Show/neuheiten"), new RemoteMessage.Notification("Neu", "Neuheiten")));
    tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
    assertEquals(BASE + "?cmd=Show/neuheiten", Shop.loaded(Shop.launch(tap)));

    // A message with no data and no notification part still posts a notification, with an empty
    // title.
    service.onMessageReceived(new RemoteMessage(Map.of(), null));
    assertEquals("", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
  }

  @Test public void newSessionAsksForARatingAndRateOpensTheStoreForGood() throws Exception {
    DnsActivity activity = Shop.launch();
    Shop.link(activity, BASE + "?sess_ident=r1");
    // A new sess_ident brings the rating dialog, and its positive button opens this package's
    // store page.
    assertEquals(activity.getString(R.string.rating_title), shadowOf(Shop.tap(AlertDialog.BUTTON_POSITIVE)).getTitle());
    assertEquals("market://details?id=de.fendania.shop", Shop.started(activity).getDataString());

    // Even with the stored request time reset to 0, a later session shows no further dialog once
    // Rate was tapped.
    PreferencesStorage.create(activity).putLong("last_rating_request", 0);
    Shop.link(activity, BASE + "?sess_ident=r2");
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test public void laterWaitsTheFullPeriod() throws Exception {
    Context context = Shop.launch();
    // The same period is used below. The negative button stores the request time, so an immediate
    // second request shows nothing. Moving the stored time back by exactly 7257600 makes the
    // prompt due again.
    Rating rating = new Rating(context, 7257600L);
    rating.requestReview();
    Shop.tap(AlertDialog.BUTTON_NEGATIVE);
    rating.requestReview();
    assertEquals(1, ShadowDialog.getShownDialogs().size());

    long saved = PreferencesStorage.create(context).getLong("last_rating_request", 0);
    PreferencesStorage.create(context).putLong("last_rating_request", saved - 7257600L);
    rating.requestReview();
    assertEquals(2, ShadowDialog.getShownDialogs().size());
  }

  @Test public void storageFallsBackToPlainPreferencesWhereEncryptionCannotStart() {
    // Under Robolectric the value ends up readable in the plain "FS" shared preferences, under the
    // same key.
    PreferencesStorage.create(Shop.app()).putString("prefs::token", "t1");

    assertEquals("t1", Shop.app().getSharedPreferences("FS", Context.MODE_PRIVATE).getString("prefs::token", null));
  }
}
