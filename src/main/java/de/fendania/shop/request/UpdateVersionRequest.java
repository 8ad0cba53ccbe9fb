/*
 * Asks the server's version-check endpoint whether this build is current, using a POST with no
 * body and only a User-agent header that carries the app version, Android release and SDK level.
 * Unlike the token request, the decoded body counts as a success only when the HTTP status is
 * exactly 200. Any other status reaches the error listener as a ParseError.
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

public class UpdateVersionRequest extends StringRequest {
  private final Response.Listener<String> responseListener;

  public UpdateVersionRequest(
      Response.Listener<String> responseListener,
      Response.ErrorListener errorListener) {
    super(Method.POST, url(), responseListener, errorListener);
    this.responseListener = responseListener;
  }

  private static String url() {
    return String.format(Locale.US, "https://shop.example/scripts/Push.php?mode=checkVersion");
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    // The "Version " prefix is removed, so a version name of "Version 3.1" on Android 14 gives
    // "Android-Shop App /3.1 /14 34".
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
      if (response.statusCode == 200) {
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
      } else {
        return Response.error(new ParseError());
      }
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }
}
