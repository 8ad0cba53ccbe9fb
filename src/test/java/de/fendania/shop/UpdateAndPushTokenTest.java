/*
 * Runs the update check and the push-token registration against PushServer, which the tests start,
 * stop and give a current version. Launches and links trigger the requests. Shop.await then idles
 * the main looper until a dialog appears, a counted Volley request finishes or PushServer has
 * recorded a registration.
 */
package de.fendania.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obreto.android.util.PreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import de.fendania.shop.push.MessagingService;
import de.fendania.shop.stub.PushServer;
import de.fendania.shop.ui.DnsActivity;

/** Jobs 2 (update check) and 12 (push token) against the Push.php stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndPushTokenTest {

  @Test public void olderAppGetsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
    // With 2.1.0 reported, the launch shows the update dialog, and its positive button views this
    // package's store page.
    PushServer.start().currentVersion = "2.1.0";
    DnsActivity activity = Shop.launch();
    Shop.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

    AlertDialog dialog = Shop.tap(AlertDialog.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.update_rationale_title), shadowOf(dialog).getTitle());
    Intent store = Shop.started(activity);
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=de.fendania.shop", store.getDataString());
  }

  @Test public void currentAppOrUnreachableShopShowsNoDialog() throws Exception {
    PushServer.start().currentVersion = "2.0.8";
    // The counter is registered before the first launch and counts across both launches, so the
    // second wait needs a second finished request. The request to the stopped server also counts
    // as finished, and neither launch shows a dialog.
    AtomicInteger answered = Shop.finishedRequests();
    Shop.launch();
    Shop.await(() -> answered.get() > 0);
    PushServer.stop();
    Shop.launch();
    Shop.await(() -> answered.get() > 1);

    assertEquals(2, answered.get());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void tokenIsSentWithANewSessionAndAgainAfterARefusal() throws Exception {
    PushServer server = PushServer.start();
    DnsActivity activity = Shop.launch(); // the user allows notifications
    // After the launch, the current Firebase token is stored under prefs::token.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    assertEquals(token, PreferencesStorage.create(activity).getString("prefs::token", null));

    PushServer.stop();
    AtomicInteger finished = Shop.finishedRequests();
    // With the server stopped, the registration for session s12 fails. After the restart, the next
    // link of the same session sends it again, with an empty oldtoken.
    Shop.link(activity, BuildConfig.base_url + "index.php?sess_ident=s12");
    Shop.await(() -> finished.get() > 0);
    server = PushServer.start();
    Shop.link(activity, BuildConfig.base_url + "index.php?cmd=Show/cart&sess_ident=s12");
    // server is reassigned above, so the lambda needs this effectively final copy.
    PushServer shop = server;
    Shop.await(() -> shop.registrations.stream().anyMatch(r -> "s12".equals(r.get("sess_ident"))));

    Map<String, String> sent = server.registrations.stream().filter(r -> "s12".equals(r.get("sess_ident"))).findFirst().orElse(null);
    assertNotNull(sent);
    assertEquals(token, sent.get("token"));
    assertEquals("", sent.get("oldtoken"));
  }

  @Test public void registerKeepsTheTokenBeforeIt() {
    String[] old = new String[2];
    // Each register call emits an Either whose right side carries the tokens. The first call gets
    // an empty old token and the second gets the current token, so each call reports the token
    // stored before it.
    MessagingService.register(Shop.app()).subscribe(either -> either.doOnRight(tr -> old[0] = tr.oldToken));
    MessagingService.register(Shop.app()).subscribe(either -> either.doOnRight(tr -> old[1] = tr.oldToken));

    assertEquals("", old[0]);
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), old[1]);
    assertTrue(old[1].length() > 0);
  }
}
