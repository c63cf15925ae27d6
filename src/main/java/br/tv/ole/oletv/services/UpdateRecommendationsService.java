/*
 * Replaces the app's notifications with one recommendation notification for each recently watched
 * channel read from the local database. The work runs on IntentService's worker thread, once per
 * intent. Each notification shows the channel name and a banner built from its cached icon, and
 * tapping it opens MainActivity with the channel id. On Android O and later, a notification
 * channel keyed by the TV channel id is created before posting, since the builder uses that same
 * id.
 */
package br.tv.ole.oletv.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.tv.ole.core.persistence.DatabaseHelper;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.oletv.MainActivity;
import br.tv.ole.oletv.R;

import java.io.File;
import java.util.List;

public class UpdateRecommendationsService extends IntentService {
    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Without a NotificationManager the intent is ignored.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Clear all prior notifications.
            notificationManager.cancelAll();

            DatabaseHelper databaseHelper = DatabaseHelper.createInstance(this);

            // The list's order sets the priority below.
            final List<Channel> channels = databaseHelper.getChannelDAO().getLastWatchedList();
            int i = 0;
            for (Channel channel : channels) {
                // Creating a channel with an existing id only updates it, so repeated runs are
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel androidChannel = new NotificationChannel(Integer.toString(channel.getId()), channel.getName(), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(androidChannel);
                }

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(
                        new NotificationCompat.Builder(getApplicationContext(),Integer.toString(channel.getId()))
                                .setContentTitle(channel.getName())
                                .setContentText("Assista ao vivo na Olé TV")
                                .setPriority(channels.size() - i)
                                .setLocalOnly(true)
                                .setOngoing(true)
                                .setColor(getResources().getColor(R.color.colorPrimary))
                                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                                .setLargeIcon(getChannelBanner(channel))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(buildPendingIntent(channel)));

                // Create notification object
                Notification notification = bigPictureStyle.build();

                // The channel id is used as the notification id, so posting the same channel again
                // replaces its notification.
                notificationManager.notify(channel.getId(), notification);
                // With three channels, the priorities go 3, 2, 1 in list order.
                i++;
            }
        }
    }
    /**
     * Loads the icon file named by the channel's icon id from "channel_icons" in the files
     * directory. If there is no id, no file or no decodable image, it falls back to the radio or
     * TV drawable. It then scales the icon to 140x140 and centers it on a white 320x180 bitmap:
     * the offsets are (320-140)/2 = 90 and (180-140)/2 = 20.
     */
    private Bitmap getChannelBanner(Channel channel) {
        File icon = null;
        if(channel.getIconId() != null){
            File iconsPath = new File(this.getFilesDir(), "channel_icons");
            icon = new File(iconsPath, channel.getIconId());
        }

        Bitmap bmpIcon = null;
        if (icon != null && icon.exists()) {
            bmpIcon = BitmapFactory.decodeFile(icon.getAbsolutePath());
        }
        if (bmpIcon == null) {
            if (channel.isRadio()) {
                bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel_radio);
            } else {
                bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Bitmap iconBmp = Bitmap.createScaledBitmap(bmpIcon, 140, 140, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(iconBmp, 90, 20, null);

        return bitmap;
    }

    private PendingIntent buildPendingIntent(final Channel channel) {
        Intent detailsIntent = new Intent(this, MainActivity.class);
        // The action carries the channel id, so each channel's intent is distinct and gets its own
        // PendingIntent rather than sharing one.
        detailsIntent.setAction("br.com.firsti.RECOMMENDATION_CHANNEL." + channel.getId());
        detailsIntent.putExtra("channelId", channel.getId());
        return PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                detailsIntent,
                0);
    }
}
