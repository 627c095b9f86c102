/*
 * Tests the DalveNexReport plugin and TrainingRestReceiver: update links, keep-screen-on, rest
 * reminders through alarms and notifications, rest signals, settings pages, and saving or sharing
 * reports. Helpers reach the alarm, notification and activity manager shadows. `appImportance`
 * makes this process look either foreground or cached, which decides whether the receiver notifies
 * or signals directly. MediaProvider is registered under MediaStore's authority for the gallery
 * test; it keeps inserted rows in memory and gives each id its own cache file. Calls that open a
 * picker or dialog use `send`, answer the started activity, and then read the reply with `answer`.
 */
package com.dalvenex.coach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrainingReportPluginTest extends AppTestBase {
  /**
   * Starts with the PDF header.
   */
  private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
  /**
   * The eight-byte PNG signature followed by two zero bytes.
   */
  private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0 };

  private static String base64(byte[] bytes) {
    // NO_WRAP keeps the encoding on one line.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private AlarmManager alarms() {
    return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
  }

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private void appImportance(int importance) {
    // A single running process with this app's pid, so the importance applies to this app.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.importance = importance;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
  }

  private void allowNotifications() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void openUpdateOpensOnlyTheCheckedLink() throws Exception {
    String link = "https://downloads.example/apk/DalveNex-v1.113.4-preview.apk";
    // Only a link in exactly this form is opened, as a plain VIEW intent.
    assertTrue(resolved(call("DalveNexReport", "openUpdate", options("url", link))).getBoolean("opened"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(link, opened.getDataString());
    // Each differs from the good link in one respect: host, port, query, two-part version, and
    // http instead of https.
    for (String bad : new String[] {
        "https://example.org/apk/DalveNex-v1.113.4-preview.apk",
        "https://downloads.example:8443/apk/DalveNex-v1.113.4-preview.apk",
        "https://downloads.example/apk/DalveNex-v1.113.4-preview.apk?x=1",
        "https://downloads.example/apk/DalveNex-v1.113-preview.apk",
        "http://downloads.example/apk/DalveNex-v1.113.4-preview.apk" }) {
      assertRejected(null, call("DalveNexReport", "openUpdate", options("url", bad)));
    }
    // None of the bad links started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void trainingAwakeSetsAndClearsKeepScreenOn() throws Exception {
    resolved(call("DalveNexReport", "trainingAwake", options("enabled", true)));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    resolved(call("DalveNexReport", "trainingAwake", options("enabled", false)));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void reminderStatusFollowsPermissionAndExactGrant() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    // Without the notification permission or the exact-alarm grant, both flags are false.
    JSONObject status = resolved(call("DalveNexReport", "trainingReminderStatus"));
    assertFalse(status.getBoolean("allowed"));
    assertFalse(status.getBoolean("exact"));
    // The permission call opens a dialog, so it goes through `send` and `answerPermission`.
    String asked = send("DalveNexReport", "trainingReminderPermission", options());
    answerPermission(true);
    assertTrue(resolved(answer(asked)).getBoolean("allowed"));
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    notifications().setNotificationsEnabled(false);
    // With notifications turned off, allowed is false even though the permission is held, while
    // exact still follows the alarm grant.
    status = resolved(call("DalveNexReport", "trainingReminderPermission"));
    assertFalse(status.getBoolean("allowed"));
    assertTrue(status.getBoolean("exact"));
  }

  @Test
  public void reminderIsScheduledAndItsAlarmNotifiesOnce() throws Exception {
    allowNotifications();
    // A cached process makes the receiver post a notification instead of signalling in the app.
    appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    long end = System.currentTimeMillis() + 90_000;
    resolved(call("DalveNexReport", "trainingReminder", options("end", end, "sound", true, "vibrate", true)));
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    // Checks the alarm against elapsed time 90 s ahead, with 2 s of slack for the time between the
    // two clock reads.
    assertEquals(SystemClock.elapsedRealtime() + 90_000, alarm.getTriggerAtMs(), 2_000);
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

    // Firing the alarm runs the receiver; idling the looper lets the notification post.
    shadowOf(alarms()).fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    Notification posted = notifications().getNotification(TrainingRestReceiver.ID);
    assertNotNull(posted);
    // The channel id carries both the sound and the vibrate choice.
    assertEquals("training-rest-sound-vibrate", posted.getChannelId());
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(manager.getNotificationChannel("training-rest-sound-vibrate").shouldVibrate());
    manager.cancelAll();
    // After cancelAll, delivering the same end again posts nothing, so each rest end is notified
    // only once.
    new TrainingRestReceiver().onReceive(activity, new Intent().putExtra("end", end).putExtra("sound", true));
    assertEquals(0, notifications().size());
  }

  @Test
  public void reminderRules() throws Exception {
    long now = System.currentTimeMillis();
    // Rejected while the notification permission is missing.
    assertRejected(null, call("DalveNexReport", "trainingReminder", options("end", now + 90_000)));
    allowNotifications();
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    resolved(call("DalveNexReport", "trainingReminder", options("end", now + 90_000)));
    // Without the exact-alarm grant, the reminder still schedules, but as an inexact alarm.
    assertTrue(shadowOf(alarms()).peekNextScheduledAlarm().getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
    // An end of 0 clears the pending reminder.
    resolved(call("DalveNexReport", "trainingReminder", options("end", 0)));
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    // An end in the past and one 61 minutes ahead are both refused, and neither schedules an
    // alarm.
    assertRejected(null, call("DalveNexReport", "trainingReminder", options("end", now - 1_000)));
    assertRejected(null, call("DalveNexReport", "trainingReminder", options("end", now + 61 * 60_000)));
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
  }

  @Test
  public void restEndInTheForegroundSignalsInsteadOfNotifying() {
    allowNotifications();
    // In the foreground the receiver vibrates and posts nothing.
    appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    new TrainingRestReceiver().onReceive(activity, new Intent().putExtra("end", System.currentTimeMillis()).putExtra("vibrate", true));
    assertEquals(0, notifications().size());
    assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
  }

  @Test
  public void restFinishedCancelsTheAlarmAndDeliversAtOnce() throws Exception {
    allowNotifications();
    appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    long end = System.currentTimeMillis() + 90_000;
    resolved(call("DalveNexReport", "trainingReminder", options("end", end)));
    // Finishing the rest early cancels the alarm and notifies at once; with no sound or vibrate
    // asked, it uses the quiet channel.
    resolved(call("DalveNexReport", "trainingRestFinished", options("end", end)));
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    assertEquals("training-rest-quiet", notifications().getNotification(TrainingRestReceiver.ID).getChannelId());
    // An end two hours ahead is refused.
    assertRejected(null, call("DalveNexReport", "trainingRestFinished", options("end", end + 2 * 60 * 60_000)));
  }

  @Test
  public void restSignalPlaysToneAndVibratesAsAsked() throws Exception {
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    resolved(call("DalveNexReport", "trainingRestSignal", options("sound", false, "vibrate", false)));
    assertFalse(shadowOf(vibrator).isVibrating());
    resolved(call("DalveNexReport", "trainingRestSignal", options("sound", true, "vibrate", true)));
    // Idling the main looper for two seconds lets the delayed tones play; three tones are
    // expected.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
    assertTrue(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void settingsOpenForTheChannelAndExactAlarms() throws Exception {
    // With notify on and sound on, the plugin opens the settings page of the sound channel.
    resolved(call("DalveNexReport", "trainingReminderSettings", options("notify", true, "sound", true)));
    Intent channel = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
    assertEquals("training-rest-sound", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals("com.dalvenex.coach.preview", channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    resolved(call("DalveNexReport", "trainingReminderSettings", options("notify", false)));
    // With notify off, the plugin opens the device's sound settings instead.
    assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    resolved(call("DalveNexReport", "trainingExactSettings"));
    Intent exact = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
    assertEquals("package:com.dalvenex.coach.preview", exact.getDataString());
  }

  /** Stand-in for the device's media provider, which Robolectric lacks: keeps rows and their files. */
  public static class MediaProvider extends ContentProvider {
    /**
     * Rows by id, each a copy of the inserted values.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      // Ids count up from 1 in insert order, so the test's first insert is row 1.
      long id = rows.size() + 1;
      rows.put(id, new ContentValues(values));
      return ContentUris.withAppendedId(uri, id);
    }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
      // Merges the new values into the stored row, which is how IS_PENDING changes after writing.
      rows.get(ContentUris.parseId(uri)).putAll(values);
      return 1;
    }
    @Override public int delete(Uri uri, String where, String[] args) {
      return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        // MODE_CREATE is added so the first open for writing creates the file.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
      } catch (java.io.FileNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    /**
     * One cache file per id, read back directly by the test.
     */
    File file(long id) { return new File(getContext().getCacheDir(), "media-" + id); }
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
  }

  @Test
  public void imagesAreSavedToTheGallery() throws Exception {
    // Registers the provider under MediaStore's authority, so the plugin's MediaStore calls reach
    // it.
    MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    JSONObject saved = resolved(call("DalveNexReport", "saveFile",
        options("mime", "image/png", "base64", base64(PNG), "filename", "week 3/report")));
    assertTrue(saved.getBoolean("gallery"));
    assertEquals("week_3_report.png", saved.getString("filename"));
    ContentValues row = media.rows.get(1L);
    assertEquals("week_3_report.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("Pictures/DalveNex", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // IS_PENDING ends at 0 once the bytes are written.
    assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertArrayEquals(PNG, Files.readAllBytes(media.file(1).toPath()));
  }

  @Test
  public void documentsAreWrittenWhereThePickerPoints() throws Exception {
    // A PDF goes through the document picker rather than the gallery, so it is sent and the picker
    // is answered.
    String saving = send("DalveNexReport", "saveFile", options("mime", "application/pdf", "base64", base64(PDF), "filename", "report"));
    ShadowActivity.IntentForResult picker = startedForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = new File(activity.getFilesDir(), "chosen.pdf");
    // The picker answers with a file URI, and the plugin writes the decoded bytes there.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertTrue(resolved(answer(saving)).getBoolean("saved"));
    assertArrayEquals(PDF, Files.readAllBytes(chosen.toPath()));

    // A backup in the shape the plugin accepts: format LFDEVICE1 with salt, iv and data.
    String backup = "{\"format\":\"LFDEVICE1\",\"salt\":\"s\",\"iv\":\"i\",\"data\":\"d\"}";
    String cancelled = send("DalveNexReport", "saveFile",
        options("mime", "application/json", "base64", base64(backup.getBytes(StandardCharsets.UTF_8))));
    picker = startedForResult();
    // With no filename given, the backup is titled DalveNex-report with the .lfbackup extension.
    assertEquals("DalveNex-report.lfbackup", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    // Cancelling the picker resolves the call with cancelled instead of rejecting it.
    assertTrue(resolved(answer(cancelled)).getBoolean("cancelled"));
  }

  @Test
  public void badPayloadsAreRejected() throws Exception {
    String extraKey = "{\"format\":\"LFDEVICE1\",\"salt\":\"s\",\"iv\":\"i\",\"data\":\"d\",\"x\":\"y\"}";
    // In order: an unsupported type, PNG claimed for PDF bytes, an empty payload, and a backup
    // with an extra key.
    Object[][] cases = {
        { "text/plain", base64(PDF) },
        { "image/png", base64(PDF) },
        { "application/pdf", "" },
        { "application/json", base64(extraKey.getBytes(StandardCharsets.UTF_8)) } };
    for (Object[] bad : cases) {
      assertRejected(null, call("DalveNexReport", "saveFile", options("mime", bad[0], "base64", bad[1])));
    }
    // No bad payload reached the picker.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void shareFileHandsTheReportToTheShareSheet() throws Exception {
    // Sharing wraps an ACTION_SEND intent in a chooser and grants read access to its content URI.
    assertTrue(resolved(call("DalveNexReport", "shareFile", options("mime", "application/pdf", "base64", base64(PDF)))).getBoolean("opened"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content", stream.getScheme());
    assertEquals("com.dalvenex.coach.preview.fileprovider", stream.getAuthority());
    // The report is written once to the cache's training-reports folder, and the shared URI reads
    // back the same bytes.
    File[] written = new File(activity.getCacheDir(), "training-reports").listFiles();
    assertEquals(1, written.length);
    assertArrayEquals(PDF, Files.readAllBytes(written[0].toPath()));
    try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(PDF, shared.readAllBytes());
    }
  }
}
