/*
 * Turns each incoming Firebase push message into a system notification and passes refreshed push
 * tokens to Adobe MobileCore. Title, body and channel come from the notification payload when
 * there is one. Otherwise they come from the data keys "title" and "message". An optional
 * "attachment-url" data entry is downloaded and shown as a big picture. Tapping the notification
 * opens MainActivity.
 */
package com.telvatix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adobe.marketing.mobile.MobileCore;
import com.telvatix.MainActivity;
import com.telvatix.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CNFirebaseMessagingService
  extends FirebaseMessagingService
{
  @Override
  public void onMessageReceived(RemoteMessage message)
  {
    super.onMessageReceived(message);
    Log.v("FMS", "onMessageReceived");
    String title, body, channelId;
    RemoteMessage.Notification notification = message.getNotification();
    if (notification != null) {
      title = notification.getTitle();
      body = notification.getBody();
      channelId = notification.getChannelId();
    }
    else {
      title = message.getData().get("title");
      body = message.getData().get("message");
      channelId = null;
    }
    // Data-only messages, and notification payloads that name no channel, fall back to the default
    // channel id resource.
    if (channelId == null) {
      channelId = getString(R.string.default_notification_channel_id);
    }
    // On Android 8 and later, a notification posted to a channel that does not exist is not shown.
    createNotificationChannel(this, channelId);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(R.drawable.statusbar)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true);

    // The image is fetched synchronously. Any failure, such as a malformed URL, a network error or
    // an undecodable image, is caught, and the notification is still posted as text.
    String attachmentUrl = message.getData().get("attachment-url");
    if (attachmentUrl != null) {
      try {
        Bitmap bitmap = getBitmapFromURL(attachmentUrl);
        if (bitmap != null) {
          // setStyle replaces the BigTextStyle, so the expanded view shows the image instead of
          // the full body text.
          builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    Intent intent = new Intent(this, MainActivity.class);
    // FLAG_UPDATE_CURRENT, so a reused request code 0 refreshes extras instead of keeping stale ones.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // The notify id on the next line is the current milliseconds modulo Integer.MAX_VALUE, which
    // fits in an int. Pushes that arrive in different milliseconds get separate entries instead of
    // replacing each other.
    builder.setContentIntent(pendingIntent);
    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify((int)(System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
  }

  @Override
  public void onNewToken(String token)
  {
    super.onNewToken(token);
    // Registers the new token with Adobe MobileCore as its push identifier.
    MobileCore.setPushIdentifier(token);
  }

  private void createNotificationChannel(Context context, String channelId)
  {
    // Notification channels exist only from API 26 (O), so older versions skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Name equals the id. Re-creating an existing channel is harmless.
    NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  private Bitmap getBitmapFromURL(String url) throws Exception {
    URL imageUrl = new URL(url);
    URLConnection connection = imageUrl.openConnection();
    InputStream inputStream = connection.getInputStream();
    // decodeStream returns null when the data cannot be decoded as an image, and the caller checks
    // for that before using it.
    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    inputStream.close();
    return bitmap;
  }
}
