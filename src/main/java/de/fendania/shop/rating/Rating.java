/*
 * Decides when to ask the user to rate the app and opens the store page on agreement. A stored
 * Unix-seconds timestamp of the last prompt throttles requests to at most one per waitForSeconds.
 * A stored boolean stops prompts permanently once the user chooses Rate.
 */
package de.fendania.shop.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obreto.android.util.PreferencesStorage;

import de.fendania.shop.R;

import java.util.Date;

public class Rating {

    private interface RatingCallback {
        void onRate();
    }

    private final String TAG = getClass().getSimpleName();
    /**
     * Minimum gap between prompts, in seconds, compared with the stored timestamp.
     */
    private final long waitForSeconds;

    private final Context context;

    public Rating(final Context context, final long waitForSeconds) {
        this.context = context;
        this.waitForSeconds = waitForSeconds;
    }

    private void rateApp() {
        try {
            // The store URL is the configured prefix followed by this app's package name; if no
            // app can open it, the exception is swallowed and nothing happens.
            final String url = context.getString(R.string.url_market_details) + context.getPackageName();
            final Uri uri = Uri.parse(url);
            final int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(flags);
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
        }
    }

    private void saveLastRatingRequest(final long date) {
        PreferencesStorage.create(context).putLong("last_rating_request",
                date);
    }

    private long getLastRatingRequest() {
        return PreferencesStorage.create(context).getLong("last_rating_request", 0);
    }

    private boolean hasAlreadyRateCurrentVersion() {
        return PreferencesStorage.create(context).getBoolean("has_rate_208", false);
    }

    private void saveRatingForCurrentVersion() {
        PreferencesStorage.create(context).putBoolean("has_rate_208", true);
    }

    private void showDialog(final RatingCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setNegativeButton(R.string.rating_later, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> {
                    callback.onRate();
                    rateApp();
                }).show();

    }

    /**
     * The timestamp is saved before the dialog shows, so choosing Later or dismissing still
     * restarts the wait; only Rate sets the flag that stops further prompts. With waitForSeconds
     * 259200 and a prompt 86400 seconds ago, 86400 < 259200 logs 1.0 days and returns. On first
     * run the stored value is 0, so the elapsed time equals the current epoch seconds and passes.
     */
    public void requestReview() {
        final long now = (new Date().getTime() / 1000);
        final long timeSinceLastRequest = now - getLastRatingRequest();

        if (hasAlreadyRateCurrentVersion()) {
            Log.v(TAG, "Has already rate for 208");
            return;
        }

        if (timeSinceLastRequest < waitForSeconds) {
            Log.v(TAG, "Time since last rating request " + toDays(timeSinceLastRequest) + " days is too low. Required " + toDays(waitForSeconds) + " days");
            return;
        }

        saveLastRatingRequest(now);
        showDialog(this::saveRatingForCurrentVersion);
    }

    /**
     * Example: 172800 seconds gives 2.0 days.
     */
    private double toDays(final long seconds){
        return seconds / 60.0 / 60.0 / 24.0;
    }

}
