/*
 * Drives the scanner, location, download and file-picker jobs through a launched DnsActivity, with
 * the system's answers played by Robolectric. Each test hands a link to the WebView client with
 * Shop.link and answers the permission request that follows with Shop.answer. It then feeds
 * results back through receiveResult, location or broadcast shadows, and checks the loaded URL,
 * the started intent or the dialog shown. Grants and denials are made on the application shadow,
 * so they persist for the rest of a test.
 */
package de.fendania.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import de.fendania.shop.ui.DnsActivity;

/** Jobs 8 to 11, started from links and web events, answered as Android does. */
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {
  private static final String SHOP = BuildConfig.base_url + "index.php?cmd=";

  /**
   * The button is tapped first and the title is read afterwards, from the dialog that was showing
   * before the tap.
   */
  private static String title(int button) {
    return shadowOf(Shop.tap(button)).getTitle().toString();
  }

  /**
   * Shop.started skips pending permission requests, so this checks the first other activity
   * started: the app-details settings screen of this package.
   */
  private static void assertSettings(Activity activity) {
    Intent settings = Shop.started(activity);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:de.fendania.shop", settings.getDataString());
  }

  /**
   * Asserts that the scanner intent targets a CaptureActivity that the package manager resolves,
   * then returns the code as the scan result. It answers no permission itself, so it relies on the
   * camera grant made earlier in the same test.
   */
  private static void scan(DnsActivity activity, String link, int result, String code) {
    Shop.link(activity, link);
    Intent scanner = Shop.started(activity);
    assertTrue(scanner.getComponent().getClassName().endsWith("CaptureActivity"));
    assertNotNull(activity.getPackageManager().resolveActivity(scanner, 0));
    shadowOf(activity).receiveResult(scanner, result, new Intent().putExtra(Intents.Scan.RESULT, code));
  }

  /**
   * Each capture command leads to its own page with ean, sess_ident and terminid: capture_barcode
   * to Show/article, capture_multi to Show/multiscan and capture_termine to Show/termine_scan. A
   * link without terminid sends terminid=0.
   */
  @Test public void scansLoadTheArticleUrlsWithCodeSessionAndTerminId() throws Exception {
    DnsActivity activity = Shop.launch();
    Shop.link(activity, SHOP + "Show/capture_barcode&sess_ident=s8");
    Shop.answer(activity, true, false);
    shadowOf(activity).receiveResult(Shop.started(activity), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "400638"));
    assertEquals(SHOP + "Show/article&ean=400638&sess_ident=s8&terminid=0", Shop.loaded(activity));

    scan(activity, SHOP + "Show/capture_multi&sess_ident=s8", Activity.RESULT_OK, "111");
    assertEquals(SHOP + "Show/multiscan&ean=111&sess_ident=s8&terminid=0", Shop.loaded(activity));
    scan(activity, SHOP + "Show/capture_termine&sess_ident=s8&terminid=7", Activity.RESULT_OK, "222");
    assertEquals(SHOP + "Show/termine_scan&ean=222&sess_ident=s8&terminid=7", Shop.loaded(activity));
    // A cancelled scan loads nothing, so the last loaded URL is still the termine scan of code
    // 222.
    scan(activity, SHOP + "Show/capture_barcode&sess_ident=s8", Activity.RESULT_CANCELED, "333");
    assertTrue(Shop.loaded(activity).endsWith("ean=222&sess_ident=s8&terminid=7"));
  }

  @Test public void cameraRationaleComesFirstAndASecondDenialOffersTheSettings() throws Exception {
    DnsActivity activity = Shop.launch();
    Shop.link(activity, SHOP + "Show/capture_barcode");
    // A denial that allows a rationale brings the rationale dialog, and tapping its positive
    // button asks again. A plain denial then shows no further dialog, so one dialog has been shown
    // in all.
    Shop.answer(activity, false, true);
    assertEquals(activity.getString(R.string.permission_camera_rationale_title), title(AlertDialog.BUTTON_POSITIVE));
    Shop.answer(activity, false, false);
    assertEquals(1, ShadowDialog.getShownDialogs().size());

    // Asked again from a new link, two plain denials lead to the dialog that offers the settings,
    // and its positive button opens the app-details screen.
    Shop.link(activity, SHOP + "Show/capture_barcode");
    Shop.answer(activity, false, false);
    Shop.answer(activity, false, false);
    assertEquals(activity.getString(R.string.permission_camera_rationale_settings_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    Shop.tap(AlertDialog.BUTTON_POSITIVE);
    assertSettings(activity);
  }

  @Test public void firstLocationFixLoadsTheLinkWithLatAndLon() throws Exception {
    DnsActivity activity = Shop.launch();
    LocationManager locations = activity.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(52.5);
    fix.setLongitude(13.4);

    Shop.link(activity, SHOP + "ContactView");
    Shop.answer(activity, true, false);
    // The first fix after the grant completes the link, giving ContactView its coordinates and the
    // #ContactNl anchor.
    shadowOf(locations).simulateLocation(fix);
    Shop.idle();
    assertEquals(SHOP + "ContactView&lat=52.5&lon=13.4#ContactNl", Shop.loaded(activity));
    // Loading a page directly moves the last loaded URL on, so a reload caused by the second fix
    // would show at the check below. It stays on the cart, so only the first fix after the link is
    // used.
    Shop.webView(activity).loadUrl(SHOP + "Show/cart");
    shadowOf(locations).simulateLocation(fix);
    Shop.idle();
    assertEquals(SHOP + "Show/cart", Shop.loaded(activity));
  }

  @Test public void locationDialogsWhenNoProviderOrDenied() throws Exception {
    DnsActivity activity = Shop.launch();
    LocationManager locations = activity.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

    Shop.link(activity, SHOP + "ContactView");
    Shop.answer(activity, false, true);
    // The request code is kept to show that tapping the rationale's positive button starts a new
    // permission request with a different code.
    int asked = shadowOf(activity).getLastRequestedPermission().requestCode;
    assertEquals(activity.getString(R.string.permission_location_rationale_title), title(AlertDialog.BUTTON_POSITIVE));
    assertTrue(asked != shadowOf(activity).getLastRequestedPermission().requestCode);
    // With both providers off, granting finds no enabled provider, so the no-location dialog
    // appears and the link loads without coordinates.
    Shop.answer(activity, true, false);
    assertEquals(activity.getString(R.string.no_location_rationale_title), title(AlertDialog.BUTTON_NEGATIVE));
    assertEquals(SHOP + "ContactView", Shop.loaded(activity));

    // The grant from above stays on the application, so it is revoked here to make the next link
    // ask again.
    shadowOf(Shop.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    Shop.link(activity, SHOP + "ContactView&x=1");
    Shop.answer(activity, false, false);
    assertEquals(SHOP + "ContactView&x=1", Shop.loaded(activity));
    // For OrderData with geoBtn=1, a plain denial brings a dialog whose positive button opens the
    // settings; the ContactView link above simply loaded without coordinates.
    Shop.link(activity, SHOP + "OrderData&geoBtn=1");
    Shop.answer(activity, false, false);
    Shop.tap(AlertDialog.BUTTON_POSITIVE);
    assertSettings(activity);
  }

  @Test public void downloadIsEnqueuedWithCookieAgentTypeAndNameWhileTheBarShows() throws Exception {
    DnsActivity activity = Shop.launch();
    String url = BuildConfig.base_url + "rechnung.php?id=1";
    CookieManager.getInstance().setCookie(url, "sfs=abc");

    // The listener gets a URL, a user agent, a Content-Disposition with a file name and a generic
    // MIME type. The request must carry the cookie set for that URL and the agent as headers,
    // application/pdf as MIME type and the file name as title.
    shadowOf(Shop.webView(activity)).getDownloadListener().onDownloadStart(url, "Agent/1",
        "attachment; filename=\"rechnung.pdf\"", "application/x-download", 10);
    Shop.idle();
    DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
    assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "sfs=abc")));
    assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1")));
    assertEquals("application/pdf", shadowOf(request).getMimeType());
    assertEquals("rechnung.pdf", shadowOf(request).getTitle());
    View bar = activity.findViewById(R.id.indeterminateBar);
    assertEquals(View.VISIBLE, bar.getVisibility());
    Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.getPackageName());
    assertEquals(1, shadowOf(Shop.app()).getReceiversForIntent(complete).size());

    // The completion broadcast hides the bar and unregisters the receiver, so afterwards no
    // receiver matches.
    activity.sendBroadcast(complete);
    Shop.idle();
    assertEquals(View.INVISIBLE, bar.getVisibility());
    assertEquals(0, shadowOf(Shop.app()).getReceiversForIntent(complete).size());
  }

  @Test public void chosenFilesOrNullReachThePage() throws Exception {
    DnsActivity activity = Shop.launch();
    WebChromeClient chrome = shadowOf(Shop.webView(activity)).getWebChromeClient();
    // The WebView engine's part: it turns the picker's result into the page's files.
    Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> args[0].equals(Activity.RESULT_OK) ? new Uri[]{((Intent) args[1]).getData()} : null);
    // Every call on this provider proxy returns the Statics proxy. Calls that reach the provider's
    // statics, such as turning the picker's result into URIs, therefore get the picked URI on
    // RESULT_OK and null otherwise.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
    Uri[][] chosen = new Uri[2][];
    // The first answer goes to chosen[0] and every later one to chosen[1]. A null first answer
    // would leave chosen[0] null, so the second answer would also land in slot 0.
    ValueCallback<Uri[]> page = files -> chosen[chosen[0] == null ? 0 : 1] = files;

    assertTrue(chrome.onShowFileChooser(Shop.webView(activity), page, null));
    Intent picker = Shop.started(activity);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
    assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, chosen[0]);
    chrome.onShowFileChooser(Shop.webView(activity), page, null);
    // A cancelled picker hands null to the page's callback.
    shadowOf(activity).receiveResult(Shop.started(activity), Activity.RESULT_CANCELED, null);
    assertNull(chosen[1]);

    // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
    // resolves, and onShowFileChooser must then return false.
    shadowOf(Shop.app()).checkActivities(true);
    assertFalse(chrome.onShowFileChooser(Shop.webView(activity), page, null));
  }
}
