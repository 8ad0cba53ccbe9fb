/*
 * Moves a NotificationMessage into and out of an Intent under fixed extra keys. This lets a
 * notification tap deliver the message to an activity.
 */
package de.fendania.shop.push;

import android.content.Context;
import android.content.Intent;

public class PushIntent {
    private static final String EXTRA_TITLE = "extra::title";
    private static final String EXTRA_BODY = "extra::body";
    private static final String EXTRA_DEEP_LINK = "extra::deepLink";

    public static Intent from(final Context context,
                              final Class<?> cls,
                              final NotificationMessage message) {
        // CLEAR_TOP brings an existing instance of the target activity to the front instead of
        // stacking another.
        return new Intent(context, cls)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_TITLE, message.title)
                .putExtra(EXTRA_BODY, message.body)
                .putExtra(EXTRA_DEEP_LINK, message.deepLink);
    }

    /**
     * Legacy mode reads only the raw "deeplink" extra, the same key FCM data uses, with empty
     * title and body. Otherwise any missing extra yields null.
     */
    public static NotificationMessage from(Intent intent, boolean legacyDeeplink) {
        if (legacyDeeplink) {
            return NotificationMessage.from("",
                    "",
                    intent.getStringExtra("deeplink"));
        }

        return NotificationMessage.from(intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_BODY),
                intent.getStringExtra(EXTRA_DEEP_LINK));
    }
}
