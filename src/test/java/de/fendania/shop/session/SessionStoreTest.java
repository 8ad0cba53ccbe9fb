package de.fendania.shop.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
  private final SessionStore store = new SessionStore();
  private final List<String> fired = new ArrayList<>();
  private final List<SessionStore.Revert> reverts = new ArrayList<>();

  private void open(String key, String url) {
    store.onNewSession(key, url, (session, revert) -> {
      fired.add(key + ":" + session);
      reverts.add(revert);
    });
  }

  @Test public void firesOncePerSessionAndKeyAndAgainAfterARevert() {
    open("PUSH", "https://shop.vendor.example/?sess_ident=a");
    open("PUSH", "https://shop.vendor.example/?cmd=x&sess_ident=a");
    open("RATING", "https://shop.vendor.example/?sess_ident=a");
    open("PUSH", "https://shop.vendor.example/?sess_ident=b");
    reverts.get(2).invoke();
    open("PUSH", "https://shop.vendor.example/?sess_ident=b");

    assertEquals(List.of("PUSH:a", "RATING:a", "PUSH:b", "PUSH:b"), fired);
  }

  @Test public void sessIdentComesBeforeTheSfsCookieAndOpaqueUrlsHaveNone() {
    CookieManager.getInstance().setCookie("https://shop.vendor.example/", "sfs=cookie==");

    store.setSessionForUrl("https://shop.vendor.example/index.php?sess_ident=query");
    assertEquals("query", store.getSession());
    store.setSessionForUrl("https://shop.vendor.example/index.php");
    assertEquals("cookie==", store.getSession());
    CookieManager.getInstance().setCookie("https://shop.vendor.example/", "sfs=");
    store.setSessionForUrl("https://shop.vendor.example/index.php");
    assertEquals("", store.getSession());
    store.setSessionForUrl("mailto:info@shop.vendor.example");
    assertNull(store.getSession());
  }
}
