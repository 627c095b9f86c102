/*
 * Schedules and delivers an end-of-rest reminder. pending builds the broadcast that carries the
 * rest end time and the sound and vibrate flags. When it fires, onReceive drops repeats of an end
 * time already recorded in shared preferences. If the app process is in the foreground, signal
 * beeps and vibrates directly; otherwise a notification is posted on a channel chosen by the flag
 * combination.
 */
package com.dalvenex.coach;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Delivers the end-of-rest reminder: signals directly in the foreground, otherwise posts a notification. */
public class TrainingRestReceiver extends BroadcastReceiver {
  /**
   * Serves as the notification id and as the request code of both PendingIntents, so a later
   * pending call replaces the earlier broadcast's extras instead of adding a second one.
   */
  static final int ID = 11290;

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra reads as 0, which the next check treats as invalid.
    long end = intent.getLongExtra("end", 0L);
    SharedPreferences prefs = context.getSharedPreferences("training-reminder", Context.MODE_PRIVATE);
    // Each rest end is delivered at most once.
    if (end == 0 || prefs.getLong("delivered", 0) == end) return;
    // Recorded before anything is signalled, so an end time that later returns early or fails is
    // still never delivered again.
    prefs.edit().putLong("delivered", end).apply();

    boolean sound = intent.getBooleanExtra("sound", false);
    boolean vibrate = intent.getBooleanExtra("vibrate", false);
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(info);
    // Only IMPORTANCE_FOREGROUND signals directly; a visible but background process falls through
    // to the notification path.
    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      signal(context, sound, vibrate); return;
    }
    // Without the permission on API 33+ nothing is shown, and because of the earlier record this
    // end time is not retried.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    // A channel's sound and vibration cannot be changed by the app after creation, so each flag
    // combination gets its own id, e.g. sound only gives "training-rest-sound".
    String channel = "training-rest-" + (sound ? "sound" : "quiet") + (vibrate ? "-vibrate" : "");
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel item = new NotificationChannel(channel, "组间休息" + (sound ? " · 提示音" : "") + (vibrate ? " · 振动" : ""), NotificationManager.IMPORTANCE_DEFAULT);
      item.setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      item.enableVibration(vibrate);
      if (vibrate) {
        // Off/on durations in ms starting with no delay: two groups of three pulses, about 3380 ms
        // in total.
        item.setVibrationPattern(new long[] { 0, 350, 180, 350, 180, 500, 260, 350, 180, 350, 180, 500 });
      }
      manager.createNotificationChannel(item);
    }
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    PendingIntent click = PendingIntent.getActivity(context, ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification removes itself after 120000 ms (two minutes) or when tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
        .setSmallIcon(context.getApplicationInfo().icon).setContentTitle("组间休息结束")
        .setContentText("准备好后继续下一组，训练表现由你确认。").setContentIntent(click)
        .setAutoCancel(true).setTimeoutAfter(120000).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(true);
    // Before channels existed, sound and vibration had to be set on each notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (sound) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      if (vibrate) builder.setVibrate(new long[] { 0, 350, 180, 350, 180, 500, 260, 350, 180, 350, 180, 500 });
    }
    try {
      NotificationManagerCompat.from(context).notify(ID, builder.build());
    } catch (SecurityException ignored) { }
  }

  static void signal(Context context, boolean sound, boolean vibrate) {
    if (sound) {
      // Volume 90 on the 0–100 scale, played on the alarm stream.
      ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
      Handler timer = new Handler(Looper.getMainLooper());
      // Beeps start at 0, 480 and 960 ms and last 280 ms each, so the last ends at 1240 ms, before
      // the release at 1400 ms.
      for (int i = 0; i < 3; i++) {
        timer.postDelayed(() -> tone.startTone(ToneGenerator.TONE_PROP_BEEP, 280), i * 480L);
      }
      timer.postDelayed(tone::release, 1400L);
    }
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (!vibrate || vibrator == null || !vibrator.hasVibrator()) return;
    long[] pattern = { 0, 350, 180, 350, 180, 500, 260, 350, 180, 350, 180, 500 };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Amplitude 0 matches each off segment and 255 each on segment; -1 plays the waveform once.
      vibrator.vibrate(VibrationEffect.createWaveform(pattern,
          new int[] { 0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0, 255 }, -1),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    } else {
      vibrator.vibrate(pattern, -1);
    }
  }

  static PendingIntent pending(Context context, boolean sound, boolean vibrate, long end) {
    Intent intent = new Intent(context, TrainingRestReceiver.class)
        .putExtra("end", end).putExtra("sound", sound).putExtra("vibrate", vibrate);
    return PendingIntent.getBroadcast(context, ID, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
