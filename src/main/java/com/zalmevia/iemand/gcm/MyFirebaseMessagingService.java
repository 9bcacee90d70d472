/*
 * Turns each incoming Firebase push into a system notification, keeps the app's badge counters in
 * step, and registers the device's push token with the server. onMessageReceived reads the title,
 * the body and the data fields "id" and "type". From the type it picks the screen to open and the
 * icon, bumps the unread-message or open-request counter in SettingsManager, and refreshes the
 * launcher badge. It then posts under the static NOTIFICATION_ID and advances it. onNewToken
 * reuses the static sendRegistrationToServer.
 */
package com.zalmevia.iemand.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalmevia.iemand.BookingDetailsActivity;
import com.zalmevia.iemand.InboxActivity;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.bus.RefreshMessageCounterEvent;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.utils.SettingsManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.jutils.DeviceIDUtils;
import org.skynetsoftware.jutils.NumberUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and mutable, shared by every message in the process and starting again at 1 when the
     * process restarts. It is raised after each post, so each notification and its pending intent
     * get a fresh id.
     */
    public static int NOTIFICATION_ID = 1;

    /**
     * The same id is passed to the builder and to the channel created on Android O and later,
     * which links the two.
     */
    private static final String CHANEL_ID = "hlprs";

    /**
     * Maps the push "type" string to a small icon: all booking types use the calendar, a message
     * uses the pencil, and anything else uses the launcher icon.
     */
    public enum NotificationType {
        BOOKING_AVAILABLE(R.drawable.ic_calendar),
        BOOKING_ACCEPTED(R.drawable.ic_calendar),
        BOOKING_CANCELLED(R.drawable.ic_calendar),
        BOOKING_CHANGED(R.drawable.ic_calendar),
        BOOKING_DECLINED(R.drawable.ic_calendar),
        BOOKING_PENDING(R.drawable.ic_calendar),
        BOOKING_RENOTIFY(R.drawable.ic_calendar),
        BOOKING_SERIES_AVAILABLE(R.drawable.ic_calendar),
        BOOKING_SERIES_ACCEPTED(R.drawable.ic_calendar),
        BOOKING_SERIES_CANCELLED(R.drawable.ic_calendar),
        BOOKING_SERIES_CHANGED(R.drawable.ic_calendar),
        BOOKING_SERIES_DECLINED(R.drawable.ic_calendar),
        BOOKING_SERIES_PENDING(R.drawable.ic_calendar),
        BOOKING_SERIES_RENOTIFY(R.drawable.ic_calendar),
        MESSAGE_RECEIVED(R.drawable.ic_pencil),
        UNKNOWN(R.mipmap.ic_launcher);

        private int icon;

        NotificationType(int icon) {
            this.icon = icon;
        }

        /**
         * Matches the constant's name exactly and case-sensitively, since toString is not
         * overridden. "MESSAGE_RECEIVED" matches, but "message_received", null or an unknown name
         * all give UNKNOWN.
         */
        public static NotificationType fromString(String notificationTypeStr) {
            for (NotificationType type : NotificationType.values()) {
                if (type.toString().equals(notificationTypeStr)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String title = remoteMessage.getNotification().getTitle();
        // A missing or invalid title falls back to the app name.
        if (!StringUtils.isStringValid(title)) {
            title = getString(R.string.app_name);
        }
        String description = remoteMessage.getNotification().getBody();
        // A missing or non-numeric "id" becomes 0, which is still put into the booking intent.
        long bookingId = NumberUtils.parseLong(remoteMessage.getData().get("id"), 0);

        Log.i("NOTIFICATION", "" + bookingId);

        NotificationType notificationType = NotificationType.fromString(remoteMessage.getData().get("type"));

        // building notifications
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // On O and later, priority comes from the channel's importance, so only the older branch
        // sets PRIORITY_HIGH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, CHANEL_ID)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);
        } else {
            mBuilder = new NotificationCompat.Builder(this, CHANEL_ID)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent resultIntent;
        // Only MESSAGE_RECEIVED opens the inbox. Every other type, UNKNOWN included, opens the
        // booking details screen and counts as an open request.
        if (notificationType == NotificationType.MESSAGE_RECEIVED) {
            resultIntent = new Intent(this, InboxActivity.class);
            // addParentStack builds the back stack from the activity's declared parent, so Back
            // goes there rather than out of the app.
            stackBuilder.addParentStack(InboxActivity.class);

            // refresh unread messages counter
            EventBus.getDefault().post(new RefreshMessageCounterEvent());
            SettingsManager.setUnreadMessages(SettingsManager.getUnreadMessages() + 1);
        } else {
            resultIntent = new Intent(this, BookingDetailsActivity.class);
            resultIntent.putExtra("booking_id", bookingId);
            stackBuilder.addParentStack(BookingDetailsActivity.class);
            SettingsManager.setOpenRequests(SettingsManager.getOpenRequests() + 1);
        }
        if(getApplicationContext() != null){
            // The badge shows the sum of both counters, so 2 open requests and 3 unread messages
            // give 5.
            ShortcutBadger.applyCount(getApplicationContext(), SettingsManager.getOpenRequests() + SettingsManager.getUnreadMessages());
        }


        stackBuilder.addNextIntent(resultIntent);
        // The request code is the id the notification is posted with, so each keeps its own
        // booking_id.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        NOTIFICATION_ID,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // FLAG_UPDATE_CURRENT lets an existing pending intent with the same request code take this
        // intent's extras.
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSmallIcon(notificationType.icon);
        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        mBuilder.setContentText(description);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(9);
        mBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not make a second channel, so this
            // can run on every message.
            NotificationChannel notificationChannel = new NotificationChannel(CHANEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } else {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mBuilder.build());
        }

        // Raised only after notify, so the id just used stays with this notification and the next
        // message gets a new one.
        NOTIFICATION_ID++;

    }

    /**
     * Returns without a request when no user is logged in. Otherwise it posts the user id, the
     * current FCM token, a device id and deviceType 0, asynchronously, with success and error
     * messages hidden from the user.
     */
    public static void sendRegistrationToServer() {
        if (!User.isLoggedIn()) {
            return;
        }
        IemandRequest request = new IemandRequest(new IemandRequestHandler(null), Request.Method.POST, true);
        request.addUrlPart("notification/registerDevice");
        request.addParam("userId", User.get().getId());
        request.addParam("registrationId", FirebaseInstanceId.getInstance().getToken());
        request.addParam("deviceId", DeviceIDUtils.getPsuedoUniqueID());
        request.addParam("deviceType", 0);
        request.setResponseMessagePolicy(new ResponseHandler
                .ResponseMessagePolicy()
                .showErrorMessages(false)
                .showSuccessMessages(false));
        RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_FCM_REGISTER);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        sendRegistrationToServer();
    }
}
