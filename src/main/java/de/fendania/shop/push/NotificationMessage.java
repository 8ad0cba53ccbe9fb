/*
 * Holds the title, body and optional deep link of a push message. It is built either from an FCM
 * RemoteMessage or from plain strings restored out of an Intent. deepLink(baseUri) resolves the
 * stored link into a URI to open, falling back to the base URI when no link exists.
 */
package de.fendania.shop.push;

import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.obreto.android.util.MyLog;

import java.util.Map;

public class NotificationMessage {

    private NotificationMessage(final String title, final String body, final String deepLink){
        this.title = title;
        this.body = body;
        this.deepLink = deepLink;
    }

    /**
     * A data-only message has no notification part, so title and body become empty strings. The
     * deep link comes from the data key "deeplink" and is null when absent.
     */
    public static NotificationMessage from(RemoteMessage message){
        final Map<String, String> data = message.getData();
        final RemoteMessage.Notification notification = message.getNotification();


        return from(notification != null ? notification.getTitle() : "",
                notification != null ? notification.getBody() : "",
                data.get("deeplink"));

    }

    public static NotificationMessage from(final String title, final String body, final String deepLink){
        return new NotificationMessage(title,
                body,
                deepLink);
    }

    public final String title;
    public final String body;
    public final String deepLink;

    /**
     * A link with a scheme is used as is. A link without one is appended to the base URI's string
     * with no separator added, so any needed slash must already be in the link.
     */
    public Uri deepLink(final Uri baseUri){
        if(deepLink == null){
            return baseUri;
        } else {
            final Uri uri = Uri.parse(deepLink);
            MyLog.i(String.format("Mein deeplink: %s", deepLink));
            MyLog.i(String.format("Meine URI: %s", uri));
            if (uri.getScheme() != null) {
                return uri;
            } else {
                return Uri.parse(baseUri.toString() + deepLink);
            }
        }
    }
}
