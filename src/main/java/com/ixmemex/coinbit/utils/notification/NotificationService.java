/*
 * Started background service that sends a repeating reminder notification opening HomeActivity2.
 * onCreate registers two notification channels on API 26 and later. Each onStartCommand replaces
 * any running Timer with a new one that first waits initialDelaySeconds and then fires every
 * periodSeconds. Each tick moves to the main thread through mainHandler and posts a notification
 * only once cooldownSeconds have passed since CallApiTask.lastCallTime. The static timing values
 * shrink to short test values when CallApiTask.useProdServer is false.
 */
package com.ixmemex.coinbit.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixmemex.coinbit.R;
import com.ixmemex.coinbit.features.HomeActivity2;

import java.util.Timer;
import java.util.TimerTask;

import app.account.CallApiTask;

public class NotificationService extends Service {

    /**
     * Defaults: 300 seconds between ticks, 3600 seconds before the first tick, and a cooldown of
     * 23*60*60 = 82800 seconds.
     */
    static int periodSeconds = 5 * 60;
    static int initialDelaySeconds = 60 * 60;
    static long cooldownSeconds = (long)23*60*60;
    private static int maxBurst = 10;
    private int tickCount = 0;
    private int burstCount = 0;
    String logTag = "CM_NotificationService";

    static {
        // Runs once at class load, so the non-production timings hold for the whole process:
        // 5-second delay, 5-second period, and a 30000-second cooldown.
        if (!CallApiTask.useProdServer) {
            initialDelaySeconds = 5;
            periodSeconds = 5;
            cooldownSeconds = 30000L;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, the main
     * thread, so Timer ticks are handed off there.
     */
    final Handler mainHandler = new Handler();

    Timer timer;
    TimerTask timerTask;


    private static String notificationChannelId = "COINBIT_NOTIFICATION";
    private static String rewardChannelId = "COINBIT_REWARDS";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // startTimer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer so no ticks fire after the service is gone.
        stopTimer();
        super.onDestroy();
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, HomeActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens HomeActivity2 in a fresh task; FLAG_IMMUTABLE keeps the
        // wrapped intent from being changed by the receiver.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.logo)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(getApplicationContext().getResources().getString(R.string.shib_coins_waiting))
                        .setContentText(getApplicationContext().getResources().getString(R.string.continue_earn_rewards))
                        .setPriority(android.app.Notification.PRIORITY_LOW)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getApplicationContext().getResources().getString(R.string.lots_of_new_tasks)))
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .build();
        return notification;
    }

    /**
     * On API levels below 26 no channel is registered; the audio attributes and sound URI are
     * built but used only on 26 and later.
     */
    private void createChannels() {
        int currentApiVersion = Build.VERSION.SDK_INT;

        // Create channel to show notifications.
        if (currentApiVersion >= Build.VERSION_CODES.O) {
            String notificationChannelName = getString(R.string.notification_channel_name);
            String notificationChannelDescription = getString(R.string.notification_channel_description);
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(notificationChannelDescription);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Points at the raw sound resource by its package and integer resource id.
        Uri notificationUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.etsy_cha_ching);

        if (currentApiVersion >= Build.VERSION_CODES.O) {
            String rewardChannelName = getString(R.string.reward_channel_name);
            String rewardChannelDescription = getString(R.string.reward_channel_description);

            NotificationChannel channel = new NotificationChannel(rewardChannelId, rewardChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(rewardChannelDescription);
            // A channel's sound is fixed when it is first created; registering the same id again
            // does not change it.
            channel.setSound(notificationUri, audioAttributes);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification() {
        // Create notification.
        Notification notification = buildNotification();
        // A fixed id makes each new notification replace the previous one instead of stacking.
        int NOTIFICATION_ID = 12345;
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }

    public void createTimerTask() {
        // A new TimerTask is needed for each Timer, because a TimerTask can be scheduled only
        // once.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long nowSeconds = System.currentTimeMillis()/1000;

                        // Notify only once the cooldown since the last shown notification has passed
                        if(nowSeconds - NotificationService.cooldownSeconds - CallApiTask.lastCallTime  > 0) {
                            // With the 82800-second cooldown and lastCallTime at 1000, a tick
                            // first notifies once nowSeconds exceeds 83800.
                            showNotification();
                            // The time is a static field in CallApiTask, shared across service
                            // instances in the process, so the next notification waits a full
                            // cooldown from now.
                            CallApiTask.lastCallTime = nowSeconds;
                        }
                        // From zero, ticks go tick 1/burst 0, burst 1, tick 2/burst 0, burst 1,
                        // burst 2, tick 3/burst 0; burst climbs up to tickCount, capped at
                        // maxBurst.
                        if (tickCount > burstCount && maxBurst > burstCount) {
                            burstCount++;
                        } else {
                            tickCount++;
                            burstCount = 0;
                        }
                    }
                });
            }
        };
    }

    public void startTimer() {
        // Stopping first keeps repeated start commands from leaving two timers running.
        stopTimer();
        timer = new Timer();
        createTimerTask();

        // Delays are converted to milliseconds, for example 3600 * 1000 = 3600000, well within int
        // range; this schedule is fixed-delay, so late ticks push later ones back.
        timer.schedule(timerTask, initialDelaySeconds * 1000, periodSeconds * 1000);
    }

    public void stopTimer() {
        // The null check lets this run before any timer exists, as on the first start command.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
