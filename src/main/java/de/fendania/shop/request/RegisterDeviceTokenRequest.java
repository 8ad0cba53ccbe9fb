/*
 * Sends a push device token, the token it replaces and a session identifier to the server as query
 * parameters of a Volley POST, and hands the decoded body to the caller's listener. Success
 * depends on the body text and not on the status code: parseNetworkResponse turns any body without
 * the substring "200" into a ParseError, so the error listener fires instead.
 */
package de.fendania.shop.request;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import de.fendania.shop.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterDeviceTokenRequest extends StringRequest {
  /**
   * This is the same listener given to the superclass, kept as a field so that deliverResponse can
   * call it directly.
   */
  private final Response.Listener<String> responseListener;

  public RegisterDeviceTokenRequest(
      String token,
      String oldtoken,
      String session,
      Response.Listener<String> responseListener,
      Response.ErrorListener errorListener) {
    super(Method.POST, url(token, oldtoken, session), responseListener, errorListener);
    this.responseListener = responseListener;
  }

  private static String url(String token, String oldtoken, String session) {
    // Locale.US makes %d render the fixed type value in ASCII digits, whatever the device locale
    // is.
    return String.format(
        Locale.US,
            "https://shop.example/scripts/Push.php?type=%d&token=%s&oldtoken=%s&sess_ident=%s",
        2,
        token,
        oldtoken,
        session
    );
  }

  @Override public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("User-agent", String.format(Locale.US, "Android-Shop App /%1$s /%2$s %3$s", BuildConfig.VERSION_NAME.replace("Version ", ""), Build.VERSION.RELEASE, "" + Build.VERSION.SDK_INT));
    return headers;
  }

  @Override
  protected void deliverResponse(String response) {
    responseListener.onResponse(response);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    try {
      String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      // For example, a body of "status 200" passes, while an empty body or "OK" becomes a
      // ParseError.
      if (parsed.contains("200")) {
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
      } else {
        return Response.error(new ParseError());
      }
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }
}
