/*
 * Exposes native services to the web layer as a Capacitor plugin. It reports the installed version
 * and opens a checked update download link. It toggles keep-screen-on for workouts and schedules
 * rest-end alarms through `TrainingRestReceiver`. It validates base64 report payloads and either
 * writes them to the gallery, to a user-picked document, or to a cache file handed to the share
 * sheet. Every plugin method ends by resolving or rejecting its `PluginCall`, sometimes later on
 * the UI thread or in an activity-result callback.
 */
package com.dalvenex.coach;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The alias `trainingNotifications` is the key later passed to `getPermissionState` and
 * `requestPermissionForAlias`.
 */
@CapacitorPlugin(
  name = "DalveNexReport",
  permissions = @Permission(
    alias = "trainingNotifications",
    strings = Manifest.permission.POST_NOTIFICATIONS
  )
)
public class TrainingReportPlugin extends Plugin {
  /**
   * 44 × 1024 × 1024 = 46,137,344 base64 characters decode to about 34.6 million bytes. That lets
   * a payload just over the 32 MiB decoded limit through this cheap check, so the later exact byte
   * check decides.
   */
  private static final long MAX_BASE64_CHARS = 44L * 1024 * 1024;

  @PluginMethod
  public void appInfo(PluginCall call) {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject out = new JSObject();
      out.put("version", info.versionName);
      // `getLongVersionCode` exists only from API 28 (P); older devices fall back to the int
      // field.
      out.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
      out.put("applicationId", getContext().getPackageName());
      call.resolve(out);
    } catch (Exception e) {
      call.reject("无法读取安装版本，请重开应用后重试");
    }
  }

  @PluginMethod
  public void openUpdate(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    // The link passes only if it uses https, one fixed host, the default port, no query or
    // fragment, and an `/apk/` path with a three-part numeric version ending in `-preview.apk`.
    // Example: `-v1.2.3-preview.apk` matches; `-v1.2-preview.apk` does not.
    boolean exactVersion = "https".equals(uri.getScheme())
      && "downloads.example".equals(uri.getHost())
      && uri.getPort() == -1
      && uri.getQuery() == null
      && uri.getFragment() == null
      && uri.getPath().matches("/apk/DalveNex-v[0-9]+\\.[0-9]+\\.[0-9]+-preview\\.apk");
    if (!exactVersion) {
      call.reject("更新地址无效，请重新检查更新");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      getActivity().startActivity(intent);
      JSObject out = new JSObject();
      out.put("opened", true);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("系统未能打开下载，请检查浏览器是否可用");
    }
  }

  @PluginMethod
  public void trainingAwake(PluginCall call) {
    // `Boolean.TRUE.equals` treats a missing or null option as false, a pattern repeated for every
    // flag in this class.
    boolean active = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    // Window flags must be changed on the UI thread, so the call resolves only after the flag is
    // applied.
    getActivity().runOnUiThread(() -> {
      if (active) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  private boolean reminderAllowed() {
    // Below API 33 there is no runtime notification permission. The user's app-level notification
    // switch is still checked on every version.
    boolean runtime = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("trainingNotifications") == PermissionState.GRANTED;
    return runtime && NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
  }

  @PluginMethod
  public void trainingReminderStatus(PluginCall call) {
    AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    JSObject out = new JSObject();
    out.put("allowed", reminderAllowed());
    // Below API 31, exact alarms need no special grant, so they are reported as available.
    out.put("exact", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms());
    call.resolve(out);
  }

  @PluginMethod
  public void trainingReminderPermission(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("trainingNotifications") != PermissionState.GRANTED) {
      // The status is reported from `trainingPermissionResult` once the user answers the
      // permission dialog.
      requestPermissionForAlias("trainingNotifications", call, "trainingPermissionResult");
      return;
    }
    trainingReminderStatus(call);
  }

  @PermissionCallback
  private void trainingPermissionResult(PluginCall call) {
    trainingReminderStatus(call);
  }

  @PluginMethod
  public void trainingExactSettings(PluginCall call) {
    // Below API 31 there is no exact-alarm settings page, and the call simply resolves.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
      } catch (Exception e) { call.reject("无法打开系统闹钟与提醒设置"); return; }
    }
    call.resolve();
  }

  @PluginMethod
  public void trainingReminder(PluginCall call) {
    AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    boolean sound = Boolean.TRUE.equals(call.getBoolean("sound", false));
    boolean vibrate = Boolean.TRUE.equals(call.getBoolean("vibrate", false));
    // The `PendingIntent` is built from the same arguments as the scheduling path. Cancelling it
    // therefore removes a previously scheduled alarm built with those arguments before anything
    // new is set.
    PendingIntent pending = TrainingRestReceiver.pending(getContext(), sound, vibrate, call.getLong("end", 0L));
    alarms.cancel(pending);
    // Also clears the rest-end notification, so a fresh schedule or a cancel leaves nothing already
    // posted under that id.
    NotificationManagerCompat.from(getContext()).cancel(TrainingRestReceiver.ID);
    Long end = call.getLong("end", 0L);
    // An `end` of 0 or a missing `end` means cancel only.
    if (end == null || end == 0L) { call.resolve(); return; }
    long delay = end - System.currentTimeMillis();
    // The delay must lie between 0 and 3,600,000 ms, one hour.
    if (delay < 0 || delay > 60L * 60 * 1000) { call.reject("休息时间无效，请重新开始"); return; }
    if (!reminderAllowed()) { call.reject("请先允许休息通知"); return; }
    try {
      // Example: `end` 90 s after now gives `delay` 90,000, and the alarm fires at
      // `elapsedRealtime` + 90,000. Using elapsed time means wall-clock changes do not move the
      // trigger.
      long trigger = SystemClock.elapsedRealtime() + delay;
      // Without the exact-alarm grant, an inexact idle-permitted alarm is used instead of failing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pending);
      else alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pending);
      call.resolve();
    } catch (SecurityException e) { call.reject("系统提醒权限有变化，请重新检查设置"); }
  }

  @PluginMethod
  public void trainingReminderSettings(PluginCall call) {
    boolean notify = Boolean.TRUE.equals(call.getBoolean("notify", false));
    Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
    if (notify && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      boolean sound = Boolean.TRUE.equals(call.getBoolean("sound", false));
      boolean vibrate = Boolean.TRUE.equals(call.getBoolean("vibrate", false));
      // The channel id is derived from the flags. `sound` plus `vibrate` gives
      // `training-rest-sound-vibrate`; neither gives `training-rest-quiet`.
      String id = "training-rest-" + (sound ? "sound" : "quiet") + (vibrate ? "-vibrate" : "");
      intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, id);
    }
    // Below API 26, or when `notify` is false, the general sound settings screen opens instead.
    try { getActivity().startActivity(intent); call.resolve(); }
    catch (Exception e) { call.reject("请在手机设置中调整声音与通知"); }
  }

  @PluginMethod
  public void trainingRestSignal(PluginCall call) {
    TrainingRestReceiver.signal(getContext(), Boolean.TRUE.equals(call.getBoolean("sound", false)), Boolean.TRUE.equals(call.getBoolean("vibrate", false)));
    call.resolve();
  }

  @PluginMethod
  public void trainingRestFinished(PluginCall call) {
    Long end = call.getLong("end", 0L);
    // `end` must be positive and within one hour either side of now.
    if (end == null || end <= 0 || Math.abs(end - System.currentTimeMillis()) > 60L * 60 * 1000) { call.reject("休息时间无效"); return; }
    boolean sound = Boolean.TRUE.equals(call.getBoolean("sound", false));
    boolean vibrate = Boolean.TRUE.equals(call.getBoolean("vibrate", false));
    AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    // Cancels the matching scheduled alarm so the rest-end handling does not run a second time
    // when it fires.
    alarms.cancel(TrainingRestReceiver.pending(getContext(), sound, vibrate, end));
    Intent intent = new Intent(getContext(), TrainingRestReceiver.class).putExtra("end", end).putExtra("sound", sound).putExtra("vibrate", vibrate);
    // Runs the receiver directly on the calling thread with the same extras an alarm would carry.
    new TrainingRestReceiver().onReceive(getContext(), intent);
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Clears keep-screen-on when the plugin is torn down, so a workout left active does not keep
    // the flag set.
    getActivity().runOnUiThread(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
  }

  /**
   * Checks run in order: MIME whitelist, then encoded length, then decoding, then a magic-byte or
   * structure check matching the MIME type, then the decoded size. Any failure throws
   * `IllegalArgumentException`, which callers turn into a rejection. Malformed base64 also throws
   * from `Base64.decode`.
   */
  private byte[] reportBytes(PluginCall call) {
    String mime = call.getString("mime", "");
    String base64 = call.getString("base64", "");
    boolean validMime = mime.equals("application/json") || mime.equals("application/pdf")
      || mime.equals("image/png") || mime.equals("image/jpeg");
    if (!validMime) throw new IllegalArgumentException("仅支持训练报告 PDF、PNG、JPG 或加密设备备份");
    if (base64.isEmpty() || base64.length() > MAX_BASE64_CHARS) {
      throw new IllegalArgumentException("报告为空或超过32MB，请减少单次导出内容");
    }
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    // PDF files start with "%PDF", PNG files with byte 0x89 followed by "PNG", and JPEG files with
    // FF D8 FF. The `& 0xff` turns signed bytes into 0–255 for comparison.
    boolean pdf = bytes.length > 5 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F';
    boolean png = bytes.length > 8
      && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    boolean jpeg = bytes.length > 3
      && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
    boolean backup = false;
    if (mime.equals("application/json")) {
      try {
        JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // A backup must be a JSON object with exactly four keys: a `format` of `LFDEVICE1` and
        // non-empty `salt`, `iv` and `data`. An extra key or any parse error leaves `backup`
        // false.
        backup = "LFDEVICE1".equals(data.optString("format")) && data.length() == 4
          && !data.optString("salt").isEmpty() && !data.optString("iv").isEmpty()
          && !data.optString("data").isEmpty();
      } catch (Exception ignored) {}
    }
    // Decoded bytes are capped at 32 MiB (33,554,432). `image/png` is the fallthrough branch,
    // since the MIME type was already whitelisted.
    boolean valid = bytes.length <= 32 * 1024 * 1024
      && (mime.equals("application/json") ? backup
      : (mime.equals("application/pdf") ? pdf
      : (mime.equals("image/jpeg") ? jpeg : png)));
    if (!valid) throw new IllegalArgumentException("报告文件格式或大小无效，请重新生成");
    return bytes;
  }

  private String filename(PluginCall call) {
    // Every character outside ASCII letters, digits, CJK ideographs, dot, underscore and hyphen
    // becomes `_`. Example: "week 3/report" becomes "week_3_report".
    String raw = call.getString("filename", "DalveNex-report")
      .replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fff._-]", "_");
    // The extension follows the MIME type: JSON maps to `.lfbackup`, and any unmatched type maps
    // to `.pdf`.
    String ext = "application/json".equals(call.getString("mime"))
      ? ".lfbackup"
      : ("image/jpeg".equals(call.getString("mime"))
      ? ".jpg"
      : ("image/png".equals(call.getString("mime")) ? ".png" : ".pdf"));
    // The base name is cut to 180 characters before the extension is appended, so results reach at
    // most 180 plus the extension length.
    if (raw.length() > 180) raw = raw.substring(0, 180);
    return raw.endsWith(ext) ? raw : raw + ext;
  }

  @PluginMethod
  public void saveFile(PluginCall call) {
    try {
      byte[] bytes = reportBytes(call);
      // On API 29+ (Q), images go straight into the shared Pictures collection with no picker.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && call.getString("mime", "").startsWith("image/")) {
        saveGallery(call, bytes);
        return;
      }
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(call.getString("mime"));
      intent.putExtra(Intent.EXTRA_TITLE, filename(call));
      getActivity().runOnUiThread(() -> {
        try {
          // The result is routed by name to `reportLocationChosen`, which reads the same call's
          // options and decodes the payload again.
          startActivityForResult(call, intent, "reportLocationChosen");
        } catch (Exception e) {
          call.reject("无法打开报告保存位置：" + e.getMessage(), e);
        }
      });
    } catch (Exception e) {
      call.reject("无法打开报告保存位置：" + e.getMessage(), e);
    }
  }

  private void saveGallery(PluginCall call, byte[] bytes) throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, filename(call));
    values.put(MediaStore.Images.Media.MIME_TYPE, call.getString("mime"));
    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DalveNex");
    // `IS_PENDING` = 1 hides the entry from other apps until the bytes are written. It is then
    // cleared to publish the image.
    values.put(MediaStore.Images.Media.IS_PENDING, 1);
    Uri uri = getContext().getContentResolver().insert(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      values
    );
    if (uri == null) throw new IOException("无法创建相册图片");
    try {
      try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IOException("无法写入相册");
        output.write(bytes);
      }
      ContentValues published = new ContentValues();
      published.put(MediaStore.Images.Media.IS_PENDING, 0);
      getContext().getContentResolver().update(uri, published, null, null);
    } catch (Exception e) {
      // On any write or publish failure, the half-created entry is deleted so no empty image
      // remains.
      getContext().getContentResolver().delete(uri, null, null);
      throw new IOException("图片未保存：" + e.getMessage(), e);
    }
    JSObject out = new JSObject();
    out.put("saved", true);
    out.put("gallery", true);
    out.put("filename", filename(call));
    call.resolve(out);
  }

  @ActivityCallback
  private void reportLocationChosen(PluginCall call, ActivityResult result) {
    // Capacitor may deliver a null call if the saved call is no longer available, and there is
    // then nothing to resolve.
    if (call == null) return;
    // A dismissed picker or an empty result resolves with `cancelled` rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK
      || result.getData() == null
      || result.getData().getData() == null) {
      JSObject out = new JSObject();
      out.put("cancelled", true);
      call.resolve(out);
      return;
    }
    try {
      Uri uri = result.getData().getData();
      try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IOException("无法写入所选位置");
        output.write(reportBytes(call));
      }
      JSObject out = new JSObject();
      out.put("saved", true);
      out.put("filename", filename(call));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("报告尚未保存：" + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void shareFile(PluginCall call) {
    try {
      byte[] bytes = reportBytes(call);
      File directory = new File(getContext().getCacheDir(), "training-reports");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建报告缓存");
      // A millisecond timestamp prefix keeps repeated shares of the same name from overwriting
      // each other.
      File file = new File(directory, System.currentTimeMillis() + "-" + filename(call));
      String basePath = directory.getCanonicalPath() + File.separator;
      // The canonical-path prefix check requires the final file to sit inside the cache directory.
      if (!file.getCanonicalPath().startsWith(basePath)) throw new IOException("文件名无效");
      try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
      // The authority is the package name plus `.fileprovider`, and it must match the app's
      // declared `FileProvider`.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(call.getString("mime"));
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // The URI is set both as `EXTRA_STREAM` and as `ClipData`. Together with
      // `FLAG_GRANT_READ_URI_PERMISSION`, this lets the chosen target read the file.
      intent.setClipData(ClipData.newRawUri(filename(call), uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().runOnUiThread(() -> {
        try {
          getActivity().startActivity(Intent.createChooser(intent, "分享训练报告"));
          JSObject out = new JSObject();
          out.put("opened", true);
          call.resolve(out);
        } catch (Exception e) { call.reject("无法打开系统分享：" + e.getMessage(), e); }
      });
    } catch (Exception e) {
      call.reject("报告分享尚未开始：" + e.getMessage(), e);
    }
  }
}
