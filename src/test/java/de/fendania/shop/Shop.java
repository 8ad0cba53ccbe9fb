package de.fendania.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import com.android.volley.RequestQueue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.fendania.shop.ui.DnsActivity;
import de.fendania.shop.ui.widget.DnsWebView;

/** What every test needs: MainActivity started as the manifest starts it, a network, permissions. */
public final class Shop {

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the app from its launcher intent. */
  public static DnsActivity launch() throws Exception {
    return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
  }

  /**
   * Starts the activity that the manifest names for this intent, on a Wi-Fi network; the user
   * allows notifications when asked.
   */
  public static DnsActivity launch(Intent intent) throws Exception {
    online(true);
    // As in a new process: no receivers of earlier tests' activities.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    DnsActivity activity = (DnsActivity) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    idle();
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      answer(activity, true, false);
    }
    return activity;
  }

  public static void online(boolean online) {
    ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setDefaultNetworkActive(online);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
  }

  /**
   * Answers the activity's next permission dialog as the user does: granted or denied, with or
   * without a rationale next time.
   */
  public static void answer(Activity activity, boolean granted, boolean rationale) {
    Intent dialog;
    do {
      dialog = shadowOf(activity).getNextStartedActivity();
    } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction()));
    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    for (String permission : names) {
      if (granted) {
        shadowOf(app()).grantPermissions(permission);
      } else {
        shadowOf(app()).denyPermissions(permission);
      }
      shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
    }
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    idle();
  }

  /** Counts the app's Volley requests that have finished, after their listeners ran. */
  public static AtomicInteger finishedRequests() {
    AtomicInteger finished = new AtomicInteger();
    App.getQueue().addRequestEventListener((request, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
        finished.incrementAndGet();
      }
    });
    return finished;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for answers from the network; 10 s at most. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
  }

  /** Taps a button (AlertDialog.BUTTON_*) of the latest dialog; returns that dialog. */
  public static AlertDialog tap(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    idle();
    return dialog;
  }

  /** The next activity that the app started, past the system's permission dialogs. */
  public static Intent started(Activity activity) {
    Intent intent;
    do {
      intent = shadowOf(activity).getNextStartedActivity();
    } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
    return intent;
  }

  public static DnsWebView webView(Activity activity) {
    return activity.findViewById(R.id.webView);
  }

  public static String loaded(Activity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  /** Hands a link to the WebViewClient that the activity installed, as the WebView engine does. */
  public static void link(Activity activity, String url) {
    shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    idle();
  }
}
