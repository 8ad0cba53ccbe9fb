/*
 * Hosts the shop's web content in a WebView and turns links that the web client classifies into
 * native actions: barcode scans, location lookups, and mail, phone, store and browser intents.
 * Each internal link first passes through the SessionStore, so a newly seen session triggers push
 * token registration and a review request. Scan and location results are loaded back into the
 * WebView as URLs that carry the session, the scan content or the coordinates. Subclasses supply
 * only the base URL, and incoming intents are reduced to a deep link on that origin. Local
 * broadcasts drive the progress bar and a no-internet dialog.
 */
package de.fendania.shop.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obreto.android.util.IntentBuilder;
import com.obreto.android.util.MyLog;
import com.obreto.android.util.PreferencesStorage;
import com.tbruyelle.rxpermissions3.RxPermissions;

import de.fendania.shop.App;
import de.fendania.shop.BuildConfig;
import de.fendania.shop.Dns;
import de.fendania.shop.R;
import de.fendania.shop.permission.PermissionDelegate;
import de.fendania.shop.push.Api;
import de.fendania.shop.push.MessagingService;
import de.fendania.shop.push.PushIntent;
import de.fendania.shop.rating.Rating;
import de.fendania.shop.session.SessionStore;
import de.fendania.shop.ui.widget.DnsDownloadListener;
import de.fendania.shop.ui.widget.DnsWebChromeClient;
import de.fendania.shop.ui.widget.DnsWebView;
import de.fendania.shop.ui.widget.DnsWebViewClient;

import io.reactivex.rxjava3.core.Observable;

public abstract class DnsActivity extends AppCompatActivity implements DnsWebViewClient.Callback, LocationListener, PermissionDelegate {
  private final String TAG = this.getClass().getSimpleName();

  private final RxPermissions rxPermissions;

  /**
   * This static reference is set in onCreate and never cleared. The no-internet receiver uses it
   * as its dialog context.
   */
  private static DnsActivity instance = null;
  private final SessionStore sessionStore;
  private final Rating rating;
  private final Api api;

  private Intent ci;
  private ProgressBar progressBar;
  private DnsWebView webView;
  private DnsWebChromeClient webChromeClient;
  /**
   * Set by fetchPushToken once a token is obtained. Until then, registerPush sends nothing.
   */
  private MessagingService.TokenRegistration tokenRegistration;
  /**
   * Holds the appointment id from a CAPTURE_TERMINE link, where 0 means no appointment. It also
   * fills the last placeholder of the scan URL.
   */
  private int multiTermine;
  /**
   * Set by CAPTURE_MULTI and cleared by CAPTURE_TERMINE. A plain CAPTURE link leaves both this and
   * multiTermine as the previous link set them.
   */
  private boolean multiScan;
  /**
   * The last internal link URL. The location fix is appended to it when the fix arrives.
   */
  private Uri oldUri;
  private Location currentLocation;
  private LocationManager locationManager;

  protected DnsActivity() {
    this.rxPermissions = new RxPermissions(this);
    this.sessionStore = new SessionStore();
    this.rating = new Rating(this, 7257600L);
    this.api = new Api(App.getQueue());
    multiScan = false;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    instance = this;

    setContentView(R.layout.layout_dns_activity);

    DnsWebViewClient webViewClient = new DnsWebViewClient(this, this);
    DnsDownloadListener downloadListener = new DnsDownloadListener(this, this);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // Runs before the first page loads. On Android versions below 13 it fetches the push token
    // directly.
    askNotificationPermission();


    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Criteria c = new Criteria();
      c.setAccuracy(Criteria.ACCURACY_FINE);
      c.setAltitudeRequired(false);
      c.setBearingRequired(false);
      c.setSpeedRequired(false);
      c.setCostAllowed(true);
      c.setPowerRequirement(Criteria.POWER_HIGH);
    }

    progressBar = findViewById(R.id.indeterminateBar);

    webChromeClient = new DnsWebChromeClient(this);

    webView = findViewById(R.id.webView);

    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(webChromeClient);
    webView.setDownloadListener(downloadListener);
    // Remote WebView debugging follows whether the installed app is debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // The launch intent takes the same path as later intents, so the first page load and the first
    // update check happen here.
    onNewIntent(getIntent());
  }

  public static DnsActivity getInstance() {
    return instance;
  }

  public static boolean isSameOrigin(Uri uri, Uri base) {
    return uri.getScheme() != null
        && uri.getScheme().equalsIgnoreCase(base.getScheme())
        && uri.getHost() != null
        && uri.getHost().equalsIgnoreCase(base.getHost());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);


    Uri baseUrl = getBaseUrl();
    // The boolean tells PushIntent whether the intent's action is FCM_ACTIVITY. The result is
    // resolved against the base URL.
    String url = PushIntent.from(intent, intent.getAction() != null && intent.getAction().equals("FCM_ACTIVITY"))
            .deepLink(baseUrl).toString();

    // A deep link on any other origin is replaced by the base URL, so an intent only ever opens a
    // page on the base origin.
    if (!isSameOrigin(Uri.parse(url), baseUrl)) {
      url = baseUrl.toString();
    }

    webView.loadUrl(url);

    // Each new intent also starts a version check, which may show the update dialog.
    checkUpdate();

  }

  @Override public void onBackPressed() {
    if (!navigateBack()) {
      super.onBackPressed();
    }
  }

  private void setProgressBarVisibility(int visibility) {
    progressBar.setVisibility(visibility);
  }

  private void showProgressBar() {
  }

  private void hideProgressBar() {
    progressBar.setVisibility(View.INVISIBLE);
  }

  public boolean navigateBack() {
    // Back stays in the WebView unless it is on its first page or the previous entry is default
    // content. In those cases the activity handles Back itself.
    if (webView.canGoBack() && !webView.isPreviousPageDefaultContent()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  @Override public void onInternalLink(Dns.LinkType linkType, String url) {
    // Each key fires its callback once per distinct session: PUSH registers the token and RATING
    // requests a review.
    sessionStore.onNewSession("PUSH", url, this::registerPush);
    sessionStore.onNewSession("RATING", url, this::rate);

    Uri targetUri = Uri.parse(url);
    // Stored before the switch so that the location callback can rebuild this URL later.
    oldUri = targetUri;
    switch (linkType) {
      case AGB:
        startActivity(IntentBuilder.agbIntent());
        break;
      case ORDER_DATA:
      case CONTACT_VIEW:
        // Each scan and location case first records the link's session under GLOBAL, which
        // onActivityResult reads when it builds the scan URL.
        sessionStore.setSessionForUrl(url);
        location(targetUri);
        break;
      case CAPTURE_MULTI:
        multiTermine = 0;
        sessionStore.setSessionForUrl(url);
        multiScan = true;
        cameraPermissionCheck();
        break;
      case CAPTURE_TERMINE:
        multiScan = false;
        sessionStore.setSessionForUrl(url);
        // Throws NumberFormatException when terminid is missing or not numeric.
        multiTermine = Integer.parseInt(targetUri.getQueryParameter("terminid"));
        cameraPermissionCheck();
        break;
      case CAPTURE:
        sessionStore.setSessionForUrl(url);
        cameraPermissionCheck();
        break;
      case MAIL:
        MailTo eMail = MailTo.parse(url);
        startActivity(IntentBuilder.sendEmail(eMail.getTo(), eMail.getSubject(), eMail.getBody(), eMail.getCc()));
        break;
      case PRIVACY:
        startActivity(IntentBuilder.privacyIntent());
        break;
      case MAPS:
      case KONFIG:
      case CSV:
      case PDF:
      case EXTERNAL:
        startActivity(IntentBuilder.browserIntent(url));
        break;
      case STORE:
        startActivity(IntentBuilder.viewPlayStoreDetail(this));
        break;
      case TEL:
        startActivity(IntentBuilder.callIntent(url));
        break;
      case TLS:
        startActivity(IntentBuilder.tlsIntent(url));
        break;
    }
  }

  /**
   * Asks for fine location, then requests updates from the network provider, or from GPS when the
   * network provider is off. The first fix arrives in onLocationChanged, which reloads oldUri with
   * the coordinates. Every cancel path loads the original link unchanged, so the page still opens
   * without a location.
   */
  private void location(Uri incomingLink) {
    requestEach(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(permission -> {
      if (permission.granted) {
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          // Zero time and zero distance ask for updates as often as possible. onLocationChanged
          // removes them after the first fix.
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, null);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, null);
        } else {
          new AlertDialog.Builder(this)
              .setTitle(R.string.no_location_rationale_title)
              .setMessage(R.string.no_location_rationale_message)
              .setNegativeButton(R.string.no_location_rationale_cancel, (dialog, which) -> {
                dialog.dismiss();
                webView.loadUrl(incomingLink.toString());
              }).show();
        }
      } else if (permission.shouldShowRequestPermissionRationale) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.permission_location_rationale_title)
            .setMessage(R.string.permission_location_rationale_message)
            .setNegativeButton(R.string.permission_rationale_cancel, (dialog, which) -> {
              dialog.dismiss();
              webView.loadUrl(incomingLink.toString());
            })
            .setPositiveButton(R.string.permission_rationale_retry, (dialog, which) -> {
              // Retry re-enters this method, which requests the permission again.
              location(incomingLink);
            })
            .show();
      } else {
        // When the permission is refused without a rationale, only links containing geoBtn offer
        // the settings screen. Other links just load without a location.
        if (incomingLink.toString().contains("geoBtn")) {
          new AlertDialog.Builder(this)
              .setTitle(R.string.permission_location_rationale_title)
              .setMessage(R.string.permission_location_rationale_settings_message)
              .setNegativeButton(R.string.permission_rationale_cancel, (dialog, which) -> {
                dialog.dismiss();
                webView.loadUrl(incomingLink.toString());
              })
              .setPositiveButton(R.string.permission_goto_settings, (dialog, which) -> {
                Uri packageUri = Uri.fromParts("package", this.getPackageName(), null); // Open the specific App & Info view in Settings
                startActivity(new Intent()
                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(packageUri)
                );
              }).show();
        } else {
          webView.loadUrl(incomingLink.toString());
        }
      }
    }, error -> Log.v(TAG, "error: " + error.getMessage()));
  }

  @Override protected void onResume() {
    super.onResume();
    // Receivers are registered only while the activity is resumed, so broadcasts sent while it is
    // paused are dropped rather than shown later.
    LocalBroadcastManager.getInstance(this).
        registerReceiver(progressReceiver, new IntentFilter("progress-start-stop"));
    LocalBroadcastManager.getInstance(this).
        registerReceiver(noInternetReceiver, new IntentFilter("no-internet-dialog"));
  }

  @Override protected void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(noInternetReceiver);
  }

  @Override protected void onDestroy() {
    // A location request still waiting for its first fix ends with the screen.
    locationManager.removeUpdates(this);
    super.onDestroy();
  }

  protected abstract Uri getBaseUrl();

  // Ask user for permission
  private void askNotificationPermission() {
    // This is only necessary for API level >= 33 (TIRAMISU)
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // RxPermissions asks first. A grant also reports no rationale, so the launcher then returns
      // granted at once and fetchPushToken runs. If a rationale is due, no token is fetched on
      // this launch.
      requestEach(Manifest.permission.POST_NOTIFICATIONS).subscribe(permission -> {
        if (!permission.shouldShowRequestPermissionRationale) {
          requestPushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
      }, error -> Log.v(TAG, "error: " + error.getMessage()));
    } else {
      fetchPushToken();
    }
  }

  private final BroadcastReceiver noInternetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // This url extra is reloaded when the user taps OK.
      String url = intent.getStringExtra("url");

      try {
        // Any exception while building or showing the dialog goes to MyLog.getStackTraceString and
        // is not rethrown.
        new AlertDialog.Builder(DnsActivity.getInstance())
                .setTitle(null)
                .setMessage(R.string.error_dialog_connection_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                  webView.loadUrl(url);
                  dialog.dismiss();
                })
                .show();
      } catch (Exception e) {
        MyLog.getStackTraceString(e);
      }
    }
  };

  private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra hides the bar. Senders pass a View visibility constant.
      int visibility = intent.getIntExtra("visibility", View.INVISIBLE);
      setProgressBarVisibility(visibility);
    }
  };

  /**
   * Launchers are registered in field initializers, during construction, because
   * registerForActivityResult must be called before the activity starts.
   */
  private final ActivityResultLauncher<String> requestPushPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
          fetchPushToken();
        }
      });

  private final ActivityResultLauncher<String> requestCameraPermissionLauncher =
          registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
              // The stored flag separates the first refusal, which stays silent, from later
              // refusals, which offer the settings screen.
              if (!hasAlreadyAskedPermission()) {
                saveHasAlreadyAskedPermission();
              }
              launchScan();
            } else {
              if (!hasAlreadyAskedPermission()) {
                saveHasAlreadyAskedPermission();
              } else {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_camera_rationale_title)
                    .setMessage(R.string.permission_camera_rationale_settings_message)
                    .setNegativeButton(R.string.permission_rationale_cancel, (dialog, which) -> {
                      dialog.dismiss();
                    })
                    .setPositiveButton(R.string.permission_goto_settings, (dialog, which) -> {
                      Uri packageUri = Uri.fromParts("package", this.getPackageName(), null); // Open the specific App & Info view in Settings
                      startActivity(new Intent()
                          .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                          .setData(packageUri)
                      );
                    })
                    .show();
              }
            }
          });

  /**
   * Opens the ZXing scanner for every barcode format. The result returns through onActivityResult
   * with IntentIntegrator.REQUEST_CODE.
   */
  private void launchScan() {
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
    integrator.setPrompt(getString(R.string.capture_text_top));
    integrator.setBeepEnabled(false);
    integrator.setOrientationLocked(false);
    integrator.initiateScan();
  }

  /**
   * When a rationale is due, an explanation is shown first. Otherwise the system request runs
   * directly, including when the permission is already granted, and in that case the scan starts
   * at once.
   */
  public void cameraPermissionCheck() {
    requestEach(Manifest.permission.CAMERA)
        .subscribe(granted -> {
          if (!granted.shouldShowRequestPermissionRationale) {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
          } else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.permission_camera_rationale_title)
                .setMessage(R.string.permission_camera_rationale_message)
                .setNegativeButton(R.string.permission_rationale_cancel, (dialog, which) -> {
                  dialog.dismiss();
                })
                .setPositiveButton(R.string.permission_rationale_confirm, (dialog, which) -> {
                  requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                })
                .show();
          }
        }, error -> Log.v(TAG, "error: " + error.getMessage()));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful scan loads a page; a cancelled scan leaves the current page. The other two
    // codes belong to the file chooser.
    if (requestCode == IntentIntegrator.REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String incoming = intentResult.getContents();
        String sysID = sessionStore.getSession();
        // Chooses the URL template: multi-scan wins, then an appointment id other than 0, and
        // otherwise a single article. The template is filled with the scan text, the session
        // (empty if none) and multiTermine. For example, after CAPTURE_TERMINE with terminid=12,
        // the termine template receives 12.
        String scanUrl = BuildConfig.base_url + getString(multiScan ? R.string.url_article_multiscan : (multiTermine != 0 ? R.string.url_termine_multiscan : R.string.url_article), incoming, (sysID == null) ? "" : sysID, multiTermine);
        webView.loadUrl(scanUrl);
      }
    } else if (requestCode == DnsWebChromeClient.REQUEST_SELECT_FILE || requestCode == DnsWebChromeClient.FILECHOOSER_RESULTCODE) {
      webChromeClient.receiveUploadIntent(data, resultCode);
    }
  }

  /**
   * Sends the token pair with the new session. On failure, Revert forgets the PUSH session so the
   * next link carrying it retries. A session seen before tokenRegistration is set is already
   * stored, so it is not sent until the session changes.
   */
  private void registerPush(String session, SessionStore.Revert revert) {
    if (tokenRegistration != null) {
      api.sendToken(tokenRegistration.newToken, tokenRegistration.oldToken, session)
          .subscribe(either -> {
            either
                .doOnLeft(throwable -> revert.invoke())
                .doOnLeft(throwable -> Log.v(TAG, "Error sending device token -> " + throwable.getLocalizedMessage()))
                .doOnRight(ret -> Log.v(TAG, "Sent device token successfully -> " + ret));
          });
    }
  }

  private void checkUpdate() {
    api.checkUpdate()
            .subscribe(either -> {
              either
                      .doOnLeft(throwable -> Log.v(TAG, "Error ask for update -> " + throwable.getLocalizedMessage()))
                      .doOnRight(ret -> {
                        Log.v(TAG, "Sent device token successfully -> " + ret);
                        showPopup(ret);
                      });
            });
  }

  public void showPopup(String version) {
    // Only a response of exactly "0" prompts an update. Any other body is ignored.
    if (version.equals("0")) {
      new AlertDialog.Builder(this)
              .setTitle(R.string.update_rationale_title)
              .setMessage(R.string.update_rationale_message)
              .setNegativeButton(R.string.update_rationale_cancel, (dialog, which) -> dialog.dismiss())
              .setPositiveButton(R.string.update_goto_store, (dialog, which) -> startActivity(IntentBuilder.viewPlayStoreDetail(this)))
              .show();
    }
  }

  private void fetchPushToken() {
    // Called after notification permission is granted, or on older Android. The token may arrive
    // after links have already been handled.
    MessagingService.register(this).subscribe(either -> {
      either
          .doOnLeft(throwable -> Log.v(TAG, "Error sending device token -> " + throwable.getLocalizedMessage()))
          .doOnRight(tokenRegistration -> {
            this.tokenRegistration = tokenRegistration;

            Log.v(TAG, tokenRegistration.newToken);
          });
    });
  }

  /**
   * Ignores its arguments and never reverts, so RATING fires once per new session.
   */
  private void rate(String session, SessionStore.Revert revert) {
    rating.requestReview();
  }

  /**
   * A persisted flag that survives restarts. It only ever changes from false to true.
   */
  public boolean hasAlreadyAskedPermission() {
    return PreferencesStorage.create(this).getBoolean("has_asked_cam_permission", false);
  }

  private void saveHasAlreadyAskedPermission() {
    PreferencesStorage.create(this).putBoolean("has_asked_cam_permission", true);
  }

  /**
   * Maps each RxPermissions result into the delegate's Permission type, with one emission per
   * requested permission.
   */
  @Override public Observable<Permission> requestEach(String... permissions) {
    return rxPermissions
        .requestEach(permissions)
        .map(from -> new Permission(from.name, from.granted, from.shouldShowRequestPermissionRationale));
  }

  /**
   * One fix is enough: updates stop before the page reloads with the location added to oldUri.
   */
  @Override public void onLocationChanged(Location location) {
    currentLocation = location;
    locationManager.removeUpdates(this);
    sendUserLocation();
  }

  @Override public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  private void sendUserLocation() {
    // Uses the last internal link, so if another link is handled before the fix arrives, that link
    // receives the coordinates.
    String newUrl = Dns.addLocationToUrl(oldUri, currentLocation);
    webView.loadUrl(newUrl);
  }
}
