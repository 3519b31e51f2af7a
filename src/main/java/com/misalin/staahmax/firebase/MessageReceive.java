/*
 * Turns incoming push messages into booking notifications, filtered by property. onMessageReceived
 * parses the message data as JSON and checks its data.propertyId against the id of each entry in
 * the stored PropertyList preference. Only on a match does it pass the same text to
 * showNotification, which builds the notification from data.Title, data.GuestName and data.alert
 * and attaches a tap intent carrying the booking and property ids. Both methods catch every
 * exception and only print it, so malformed or incomplete data yields no notification and no
 * error.
 */
package com.misalin.staahmax.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misalin.staahmax.LoginFourDigit;
import com.misalin.staahmax.R;
import com.misalin.staahmax.WebServiceHelper;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageReceive extends FirebaseMessagingService {

    WebServiceHelper storage;
    /**
     * Holds the most recently parsed message; it is reassigned on each showNotification call and
     * read only within it.
     */
    JSONObject payload;

    private void showNotification(String message) {
        try {
            payload = new JSONObject(message);
            String notifyTitle = payload.getJSONObject("data").getString("Title");
            // A random value in 0..999998 serves as both the notification id and the PendingIntent
            // request code, so separate notifications normally get separate PendingIntents rather
            // than FLAG_UPDATE_CURRENT overwriting the extras of one shared intent.
            int notifyID = new Random().nextInt(999999);
            String guestNameText = " Guestname" + '\t' + '\t' + ": " + payload.getJSONObject("data").getString("GuestName");
            String alertText = " " + payload.getJSONObject("data").getString("alert");

            Bitmap picture = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder notificationBuilder;
            // From Android O the builder is given a channel id taken from resources; older
            // versions use the builder without a channel and omit the subtext.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.chnlIdBook))
                        .setSmallIcon(R.drawable.notify_icon)
                        .setColor(getResources().getColor(R.color.themeColor))
                        .setContentTitle(notifyTitle)
                        .setLargeIcon(picture)
                        .setContentText(guestNameText)
                        .setAutoCancel(true)
                        .setSubText("Booking Notification")
                        .setChannelId(getResources().getString(R.string.chnlIdBook));
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alertText));
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.notify_icon)
                        .setColor(getResources().getColor(R.color.themeColor))
                        .setContentTitle(notifyTitle)
                        .setLargeIcon(picture)
                        .setContentText(guestNameText)
                        .setAutoCancel(true);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alertText));
            }
            Intent intent = new Intent(this, LoginFourDigit.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // getString throws if bookingsId or propertyId is missing, which jumps to the catch
            // before notify runs, so no notification is shown.
            intent.putExtra("notifyBookId", payload.getJSONObject("data").getString("bookingsId"));
            intent.putExtra("notifyPropId", payload.getJSONObject("data").getString("propertyId"));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyID, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        storage = new WebServiceHelper();
        try {
            // Only notify for properties present in the stored property list
            JSONArray propertyList = new JSONArray(storage.getPreference(getApplicationContext(), "PropertyList", ""));
            JSONObject incomingMessage = new JSONObject(remoteMessage.getData().toString());
            Boolean validation = false;
            for (int i = 0; i < propertyList.length(); i++) {
                // Ids are compared as strings, and one matching entry is enough to allow the
                // notification.
                if (propertyList.getJSONObject(i).getString("id").equals(incomingMessage.getJSONObject("data").getString("propertyId"))) {
                    validation = true;
                    break;
                }
            }
            if (validation) {
                showNotification(remoteMessage.getData().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the superclass handler is called whether or not validation
        // or display succeeded.
        super.onMessageReceived(remoteMessage);
    }
}
