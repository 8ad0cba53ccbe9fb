/*
 * Launches the app from its launcher intent and checks that it starts MainActivity in the App
 * application. The activity must hold a DnsWebView and a hidden progress bar, with the shop's
 * index.php as the first page.
 */
package de.fendania.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.fendania.shop.ui.DnsActivity;
import de.fendania.shop.ui.MainActivity;
import de.fendania.shop.ui.widget.DnsWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void launcherStartsMainActivityOnTheShopsBasePage() throws Exception {
    DnsActivity activity = Shop.launch();

    assertTrue(activity instanceof MainActivity);
    assertTrue(Shop.app() instanceof App);
    assertTrue(activity.findViewById(R.id.webView) instanceof DnsWebView);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.indeterminateBar).getVisibility());
    assertEquals("https://shop.vendor.example/index.php", Shop.loaded(activity));
  }
}
