/*
 * Supplies the base URL for the shared web activity: the build's base URL joined with the
 * url_index string resource.
 */
package de.fendania.shop.ui;

import android.net.Uri;

import de.fendania.shop.BuildConfig;
import de.fendania.shop.R;

public class MainActivity extends DnsActivity {

  @Override protected Uri getBaseUrl() {
    return Uri.parse(BuildConfig.base_url + getResources().getString(R.string.url_index));
  }
}
