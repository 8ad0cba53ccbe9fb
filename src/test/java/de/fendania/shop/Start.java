/*
 * Launches the app next to a started PushServer and waits for its first finished Volley request.
 * It then prints the screen class, the loaded URL, whether the progress bar shows and the latest
 * dialog's title.
 */
package de.fendania.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

import de.fendania.shop.stub.PushServer;
import de.fendania.shop.ui.DnsActivity;

/**
 * Starts the app as Android does, under Robolectric, beside the Push.php stand-in, and prints what
 * the screen holds (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test public void start() throws Exception {
    PushServer server = PushServer.start();
    // The shop.version system property replaces the version that PushServer reports, so the update
    // check can run against any version.
    server.currentVersion = System.getProperty("shop.version", server.currentVersion);
    AtomicInteger answered = Shop.finishedRequests();
    DnsActivity activity = Shop.launch();
    // Shop.await gives up after about 10 s without failing, so the printout is made even if no
    // request has finished.
    Shop.await(() -> answered.get() > 0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("Screen: " + activity.getClass().getName());
    System.out.println("WebView loaded: " + Shop.loaded(activity));
    System.out.println("Progress bar visible: " + (activity.findViewById(R.id.indeterminateBar).getVisibility() == View.VISIBLE));
    System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
  }
}
