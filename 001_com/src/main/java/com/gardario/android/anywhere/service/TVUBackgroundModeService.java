/*
 * Runs a started, non-bound service that moves itself into the foreground so the app keeps running
 * while in the background. Each start command calls startForeground with notification id 19. On
 * Android O and later it first creates a silent notification channel and builds a service
 * notification that reopens the SDK's current activity when tapped. On older versions it uses a
 * bare Notification. Returning START_STICKY asks the system to recreate the service after it is
 * killed, and onCreate and onDestroy only log.
 */
package com.gardario.android.anywhere.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.gardario.android.anywhere.R;
import com.gardario.android.sdk.TVUAnywhereSDK;

import app.util.LogUtil;

public class TVUBackgroundModeService extends Service {

    /**
     * Binding is not supported: returning null means clients can only start this service, not bind
     * to it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.logInfo("TVUBackgroundModeService", "Service Starting...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Notification channels exist only from API 26, so the notification is built differently
        // there; both branches use id 19, so repeated start commands update the same foreground
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundOnOreo();
        } else {
            startForeground(19, new Notification());
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundOnOreo() {
        LogUtil.logInfo("TVUBackgroundModeService", "startForegroundServiceOnOreo...");

        String NOTIFICATION_CHANNEL_ID = "TVUNotification_19";
        String channelName = "TVUNotification";
        // IMPORTANCE_NONE keeps the channel silent; the same channel id is passed to the builder
        // below, so the two must stay in step.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.createNotificationChannel(notificationChannel);

        String title = this.getString(R.string.str_foreground_service_title);
        int iconId = R.drawable.ic_launcher;
        // The tap target comes from the activity the SDK tracks; when that is not an Activity, for
        // example when it is null, the notification gets no content intent and keeps the launcher
        // drawable as its icon.
        Context context = TVUAnywhereSDK.getInstance().getActivity();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(null)
                        .setPriority(NotificationManager.IMPORTANCE_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setOngoing(true);

        if (context instanceof Activity) {
            Intent intent = new Intent(this.getApplicationContext(),
                    ((Activity) context).getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;
            // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // used there; older versions cancel any earlier intent with request code 0 and create
            // a fresh one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            notificationBuilder.setContentIntent(pendingIntent);

            PackageManager pm = context.getPackageManager();
            String packageName = this.getPackageName();
            try {
                // Replaces the default icon with the application's own declared icon; if the
                // lookup throws, the launcher drawable stays.
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                iconId = ai.icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        notificationBuilder.setSmallIcon(iconId);
        Notification notification = notificationBuilder.build();

        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(19, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.logInfo("TVUBackgroundModeService", "Service Stopping...");
    }

}
