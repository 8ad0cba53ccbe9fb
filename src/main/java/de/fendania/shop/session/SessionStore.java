/*
 * Keeps session identifiers in memory under string keys. Each identifier is read from a URL's
 * sess_ident query parameter or, when that is absent, from the WebView cookie named sfs.
 * onNewSession fires its callback only when the extracted value differs from what the key already
 * holds, and passes a Revert that forgets the key so that the same session fires again. A fixed
 * GLOBAL key holds the session that getSession returns.
 */
package de.fendania.shop.session;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class SessionStore {
  private final String TAG = this.getClass().getSimpleName();
  private final Map<String, String> sessionsByIdentifier;

  public SessionStore() {
    this.sessionsByIdentifier = new HashMap<>();
  }

  private String getCookie(String siteName, String cookieName) {
    String cookieValue = null;
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(siteName);

    if (cookies != null) {
      String[] cookieEntries = cookies.split(";");

      for (String cookie : cookieEntries) {
        // The first entry containing name= wins. Splitting with a limit of 2 keeps any = inside
        // the value.
        if (cookie.contains(cookieName + "=")) {
          String[] nameAndValue = cookie.split("=", 2);
          cookieValue = nameAndValue[1];
          break;
        }
      }
    }
    return cookieValue;
  }

  private String extractSessionIDFromURL(String url) {
    Uri uri = Uri.parse(url);

    String sess;

    if (uri.isHierarchical()) {
      sess = uri.getQueryParameter("sess_ident");

      // The cookie is read only when the query lacks the parameter. Opaque URLs such as mailto:
      // give null.
      if (sess == null) {
        sess = getCookie(url, "sfs");
      }
    } else {
      sess = null;
    }

    return sess;
  }

  /**
   * Stores the session found in the url under the given key and notifies the callback when it changed.
   */
  public void onNewSession(String identifier, String url, SessionCallback callback) {
    String sess = extractSessionIDFromURL(url);
    String storedSession = getSession(identifier);

    if (sess != null && (storedSession == null || !storedSession.equals(sess))) {
      setSession(identifier, sess);
      callback.newSession(sess, () -> removeSession(identifier));
    }
  }

  private void setSession(String identifier, String session) {
    this.sessionsByIdentifier.put(identifier, session);
  }

  public String getSession() {
    return getSession("GLOBAL");
  }

  private void setSession(String session) {
    this.setSession("GLOBAL", session);
  }

  public void setSessionForUrl(String url) {
    // A URL without a session stores null under GLOBAL, which replaces the previous value.
    setSession(extractSessionIDFromURL(url));
  }

  private String getSession(String identifier) {
    return this.sessionsByIdentifier.get(identifier);
  }

  private void removeSession(String identifier) {
    this.sessionsByIdentifier.remove(identifier);
  }

  public interface Revert {
    void invoke();
  }

  public interface SessionCallback {
    void newSession(String session, Revert revert);
  }
}
