/*
 * Handles Firebase Cloud Messaging for the app: obtaining the device token and turning incoming
 * messages into system notifications. register fetches the current token, stores it in preferences
 * and hands back both the new and the previously stored token. onMessageReceived converts each
 * message into a NotificationMessage. It then posts a notification whose tap opens MainActivity
 * with the title, body and deep link packed as extras by PushIntent.
 */
package de.fendania.shop.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obreto.android.util.MyLog;
import com.obreto.android.util.PreferencesStorage;

import de.fendania.shop.R;
import de.fendania.shop.functional.Either;
import de.fendania.shop.ui.MainActivity;

import io.reactivex.rxjava3.core.Single;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Pairs the freshly obtained token with the one stored before it. This matches the token and
     * oldToken inputs of Api.sendToken.
     */
    public static class TokenRegistration {
        public final String newToken;
        public final String oldToken;

        private TokenRegistration(final String newToken, final String oldToken) {
            this.newToken = newToken;
            this.oldToken = oldToken;
        }
    }

    private static String saveToken(final Context context, final String token) {
        return PreferencesStorage.create(context).putString("prefs::token", token);
    }

    private static String getSavedToken(final Context context) {
        return PreferencesStorage.create(context).getString("prefs::token", "");
    }

    /**
     * Every failure is emitted as a Left rather than a Single error. This covers a failed task and
     * also a successful task with a null result.
     */
    public static Single<Either<Exception, TokenRegistration>> register(final Context context) {
        return Single.create(emitter -> {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    emitter.onSuccess(Either.left(task.getException()));
                    return;
                }

                if (task.getResult() == null) {
                    emitter.onSuccess(Either.left((new IllegalStateException("Empty token"))));
                    return;
                }

                // Read before saving, otherwise the old value would already be overwritten by the
                // new token. When nothing was stored yet, oldToken is the empty string.
                final String oldToken = getSavedToken(context);

                saveToken(context, task.getResult());

                emitter.onSuccess(Either.right(new TokenRegistration(task.getResult(), oldToken)));
            });
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // NotificationMessage.from is called twice; each call builds a separate object from the
        // same message data.
        MyLog.i(NotificationMessage.from(message).body);

        sendNotification(NotificationMessage.from(message));
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message Notification message to be displayed.
     */
    private void sendNotification(NotificationMessage message) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        Intent intent = PushIntent.from(this, MainActivity.class, message);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability explicitly. Older versions
        // use a one-shot intent instead. Request code 0 with FLAG_UPDATE_CURRENT means a newer
        // notification replaces the extras of the existing pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(message.title)
                        .setContentText(message.body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setContentInfo(message.title)
                        .setLargeIcon(bitmap)
                        .setColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null))
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setColorized(true)
                        .setSmallIcon(R.drawable.ic_stat_launcher);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Without the system service nothing is posted.
        if (notificationManager == null) return;

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id makes each new notification replace the previous one instead of stacking.
        final int notificationId = 0 /* ID of notification */;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
