package de.fendania.shop.session;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps session identifiers in memory, one per caller key; the key "GLOBAL" backs getSession() and
 * setSessionForUrl().
 */
public class SessionStore {
  private final String TAG = this.getClass().getSimpleName();
  private final Map<String, String> sessionsByIdentifier;

  public SessionStore() {
    this.sessionsByIdentifier = new HashMap<>();
  }

  /**
   * Returns the text after the first '=' of the first cookie entry containing "cookieName="; null
   * when the site has no cookies or none match.
   */
  private String getCookie(String siteName, String cookieName) {
    String cookieValue = null;
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(siteName);

    if (cookies != null) {
      String[] temp = cookies.split(";");

      for (String cookie : temp) {
        if (cookie.contains(cookieName + "=")) {
          String[] temps = cookie.split("=", 2);
          cookieValue = temps[1];
          break;
        }
      }
    }
    return cookieValue;
  }

  /**
   * The sess_ident query parameter wins and the sfs cookie for that URL is the fallback; opaque
   * URIs such as mailto: yield null.
   */
  private String extractSessionIDFromURL(String url) {
    Uri uri = Uri.parse(url);

    String sess;

    if (uri.isHierarchical()) {
      sess = uri.getQueryParameter("sess_ident");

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
  public void onNewSession(String TAG, String url, SessionCallback callback) {
    String sess = extractSessionIDFromURL(url);
    String robert = getSession(TAG);

    // Only a non-null session that differs from the stored one fires the callback, so each key is
    // notified once per session; the revert drops the key so that session fires again.
    if (sess != null && (robert == null || !robert.equals(sess))) {
      setSession(TAG, sess);
      callback.newSession(sess, () -> removeSession(TAG));
    }
  }

  private void setSession(String TAG, String session) {
    this.sessionsByIdentifier.put(TAG, session);
  }

  public String getSession() {
    return getSession("GLOBAL");
  }

  private void setSession(String session) {
    this.setSession("GLOBAL", session);
  }

  /**
   * A URL without a session stores null, so getSession() returns null until a later URL carries
   * one.
   */
  public void setSessionForUrl(String url) {
    setSession(extractSessionIDFromURL(url));
  }

  private String getSession(String TAG) {
    return this.sessionsByIdentifier.get(TAG);
  }

  private void removeSession(String TAG) {
    this.sessionsByIdentifier.remove(TAG);
  }

  public interface Revert {
    void invoke();
  }

  public interface SessionCallback {
    void newSession(String session, Revert revert);
  }
}
