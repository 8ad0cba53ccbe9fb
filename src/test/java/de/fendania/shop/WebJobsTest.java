/*
 * Checks the page jobs through the WebViewClient and WebChromeClient that DnsActivity installs.
 * These cover push deep links, routing of links to the WebView or to intents, offline and error
 * pages, the progress bar, back navigation, and geolocation and HTTP auth prompts. Links are
 * handed in with Shop.link and client callbacks are called directly, then the loaded URL, started
 * intent or dialog is checked.
 */
package de.fendania.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.fendania.shop.push.NotificationMessage;
import de.fendania.shop.push.PushIntent;
import de.fendania.shop.ui.DnsActivity;
import de.fendania.shop.ui.MainActivity;
import de.fendania.shop.ui.widget.DnsWebView;

/** Jobs 3 to 7 and 15, through the clients that DnsActivity installs on its DnsWebView. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
  private static final String BASE = BuildConfig.base_url + "index.php";

  @Test public void pushDeepLinksLoadOnlyOnTheShopsOrigin() throws Exception {
    // A relative deep link from a push intent opens on BASE.
    Intent push = PushIntent.from(Shop.app(), MainActivity.class, NotificationMessage.from("t", "b", "?cmd=Show/cart"));
    Intent fcm = new Intent("FCM_ACTIVITY").setPackage(Shop.app().getPackageName());

    assertEquals(BASE + "?cmd=Show/cart", Shop.loaded(Shop.launch(push)));
    // The same FCM_ACTIVITY intent is reused and putExtra replaces its deeplink; a link on another
    // origin falls back to BASE.
    assertEquals(BASE + "?id=2", Shop.loaded(Shop.launch(fcm.putExtra("deeplink", BASE + "?id=2"))));
    assertEquals(BASE, Shop.loaded(Shop.launch(fcm.putExtra("deeplink", "https://other.example/index.php"))));
  }

  @Test public void linksAreRoutedToTheWebViewOrTheirIntents() throws Exception {
    DnsActivity activity = Shop.launch();

    Shop.link(activity, BASE + "?cmd=Show/cart");
    assertEquals(BASE + "?cmd=Show/cart", Shop.loaded(activity));
    // Show/agb and Show/datenschutz are not loaded in the WebView; instead they open their PDF
    // files on the shop host.
    Shop.link(activity, BASE + "?cmd=Show/agb");
    assertEquals("https://shop.vendor.example/downloads/agb_50.pdf", Shop.started(activity).getDataString());
    Shop.link(activity, BASE + "?cmd=Show/datenschutz");
    assertEquals("https://shop.vendor.example/downloads/datenschutz.pdf", Shop.started(activity).getDataString());
    // The mailto query is split into extras: the address as EXTRA_EMAIL, the subject, the body as
    // EXTRA_TEXT and cc as EXTRA_CC.
    Shop.link(activity, "mailto:info@shop.example?subject=Frage&body=Hallo&cc=cc@shop.example");
    Intent mail = Shop.started(activity);
    assertArrayEquals(new String[]{"info@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Frage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertArrayEquals(new String[]{"cc@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    Shop.link(activity, "tel:+4930123");
    Intent dial = Shop.started(activity);
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+4930123", dial.getDataString());
    // Each of these links goes to another app as ACTION_VIEW with its URL unchanged: maps,
    // configurator, CSV, PDF, foreign host, store and asset.
    for (String url : new String[]{"https://maps.google.de/?q=Berlin", BASE + "/AppKonfiguratoren.php",
        "https://other.example/list.csv", "https://other.example/a.pdf", "https://other.example/",
        "market://details?id=de.fendania.shop", "file:///android_asset/shoplink"}) {
      Shop.link(activity, url);
      Intent view = Shop.started(activity);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
  }

  @Test public void offlineAndErrorPagesShowTheDefaultContentAndTheDialogOnce() throws Exception {
    DnsActivity activity = Shop.launch();
    DnsWebView webView = Shop.webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

    // Offline, a link loads the default content instead and shows the connection dialog; its
    // positive button loads the link that failed.
    Shop.online(false);
    Shop.link(activity, BASE + "?cmd=Show/cart");
    assertEquals(Dns.HTTP_DEFAULT_CONTENT, Shop.loaded(activity));
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals(activity.getString(R.string.error_dialog_connection_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    Shop.tap(AlertDialog.BUTTON_POSITIVE);
    assertEquals(BASE + "?cmd=Show/cart", Shop.loaded(activity));

    // A host lookup error is handled the same way: default content first, then the failing URL on
    // retry.
    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", BASE + "?id=5");
    Shop.idle();
    assertEquals(Dns.HTTP_DEFAULT_CONTENT, Shop.loaded(activity));
    Shop.tap(AlertDialog.BUTTON_POSITIVE);
    assertEquals(BASE + "?id=5", Shop.loaded(activity));

    // An SSL error, even with a null handler and error, loads the tls_error.html asset.
    client.onReceivedSslError(webView, null, null);
    assertEquals("file:///android_asset/tls_error.html", Shop.loaded(activity));
  }

  @Test public void progressBarShowsWhileAPageLoads() throws Exception {
    DnsActivity activity = Shop.launch();
    View bar = activity.findViewById(R.id.indeterminateBar);
    WebViewClient client = shadowOf(Shop.webView(activity)).getWebViewClient();

    client.onPageStarted(Shop.webView(activity), BASE, null);
    Shop.idle();
    assertEquals(View.VISIBLE, bar.getVisibility());
    client.onPageFinished(Shop.webView(activity), BASE);
    Shop.idle();
    assertEquals(View.INVISIBLE, bar.getVisibility());
  }

  @Test public void backStaysInTheShopUntilTheDefaultContentIsNext() throws Exception {
    DnsActivity activity = Shop.launch();
    // History ends with the cart, so the first back goes to BASE. The second back would reach the
    // default content, so the activity finishes without a second goBack.
    for (String url : new String[]{Dns.HTTP_DEFAULT_CONTENT, BASE, BASE + "?cmd=Show/cart"}) {
      shadowOf(Shop.webView(activity)).pushEntryToHistory(url);
    }

    activity.onBackPressed();
    assertEquals(1, shadowOf(Shop.webView(activity)).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertEquals(1, shadowOf(Shop.webView(activity)).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test public void pageGetsGeolocationAndHttpAuthAnswers() throws Exception {
    DnsActivity activity = Shop.launch();
    String[] answers = {"", ""};

    // Only the shop's origin is allowed geolocation, and neither answer is retained.
    for (String page : new String[]{BASE, "https://other.example/"}) {
      shadowOf(Shop.webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(page,
          (origin, allow, retain) -> answers[0] += origin + " " + allow + " " + retain + ";");
    }
    // The HTTP auth request for the shop host is answered with the fixed credentials YOUR_USERNAME
    // and YOUR_PASSWORD.
    shadowOf(Shop.webView(activity)).getWebViewClient().onReceivedHttpAuthRequest(Shop.webView(activity), new HttpAuthHandler() {
      @Override public void proceed(String username, String password) {
        answers[1] = username + ":" + password;
      }
    }, "shop.vendor.example", "shop");

    assertEquals(BASE + " true false;https://other.example/ false false;", answers[0]);
    assertEquals("YOUR_USERNAME:YOUR_PASSWORD", answers[1]);
  }
}
