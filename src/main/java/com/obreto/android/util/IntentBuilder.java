/*
 * Static factories for the Intents the app fires: viewing the app's store page, web pages and two
 * fixed PDF documents, dialing, picking a file, capturing a photo, sharing text and composing
 * mail. No method starts an activity; each returns an Intent that the caller hands on. Most of
 * them first log a line through MyLog, which writes nothing while MyLog is disabled. The methods
 * keep no state and do not depend on one another.
 */
package com.obreto.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

import de.fendania.shop.R;

public class IntentBuilder {

    public static Intent viewPlayStoreDetail(Context context) {
        // The package name is appended directly to the url_market_details string with no
        // separator, so that resource must end exactly where the application ID goes. Locale.ROOT
        // keeps the formatting independent of the device locale.
        final String url = String.format(Locale.ROOT, "%s%s", context.getString(R.string.url_market_details), context.getPackageName());
        MyLog.i(String.format("Google Play Store Intent for ID %s created.", url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent fileChooserIntent() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra("requestCode", 100);
        // createChooser makes the system show its picker on every call instead of reusing a
        // remembered default app.
        return Intent.createChooser(intent, "Image Chooser");
    }

    public static Intent cameraCaptureIntent() {
        // No EXTRA_OUTPUT URI is set, so any image the camera app returns comes back in the result
        // Intent rather than as a file.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        return intent;
    }

    public static Intent agbIntent() {
        MyLog.i(String.format("AGB Intent for url %s created.", "https://shop.vendor.example/downloads/agb_50.pdf"));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.vendor.example/downloads/agb_50.pdf"));
    }

    public static Intent privacyIntent() {
        MyLog.i(String.format("Privacy Intent for url %s created.", "https://shop.vendor.example/downloads/datenschutz.pdf"));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.vendor.example/downloads/datenschutz.pdf"));
    }

    public static Intent callIntent(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission. The argument is parsed as a complete URI, so it must already carry its
        // scheme, as the tel: links that Dns classifies do.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        MyLog.i(String.format("Call Intent for url %s created.", phoneNumber));
        intent.setData(Uri.parse(phoneNumber));
        return intent;
    }

    /**
     * Builds the same ACTION_VIEW Intent as browserIntent; only the log text differs.
     */
    public static Intent tlsIntent(String fqdn) {
        MyLog.i(String.format("TLS Intent for url %s created.", fqdn));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(fqdn));
    }

    public static Intent browserIntent(String fqdn) {
        MyLog.i(String.format("External Browser Intent for url %s created.", fqdn));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(fqdn));
    }

    public static Intent viewShareChooser(String title, String subject, String msg) {
        // ACTION_SEND with text/plain lets any app that accepts plain text receive the subject and
        // body, and title labels the chooser.
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        return Intent.createChooser(sharingIntent, title);
    }

    public static Intent sendEmail(String receiver, String betreff, String text, String anhang) {
        MyLog.i(String.format("Mail Intent for address %s created.", receiver));
        // The "message/rfc822" type set below narrows the candidates to mail apps, and EXTRA_EMAIL
        // and EXTRA_CC expect an array even for a single receiver.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, betreff);
        intent.putExtra(Intent.EXTRA_CC, anhang == null ? null : new String[]{anhang});
        intent.setType("message/rfc822");
        return intent;
    }
}
