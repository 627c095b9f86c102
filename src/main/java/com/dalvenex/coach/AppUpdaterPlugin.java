/*
 * Downloads an APK update for the preview build, checks it, and hands it to the system installer,
 * exposed to JavaScript as start, status, cancel and install. All four plugin methods queue their
 * work on one single-thread executor, so they touch the shared preferences record and the
 * downloaded file one call at a time. start validates the request and enqueues a DownloadManager
 * job, recording its id, version code, size, hash and version name. status reads that job back and
 * verifies a finished file once, caching the outcome; install requires a "ready" status and
 * verifies again before opening the installer or the unknown-sources settings page.
 */
package com.dalvenex.coach;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "DalveNexUpdater")
public class AppUpdaterPlugin extends Plugin {
    private static final String PREVIEW_PACKAGE = "com.dalvenex.coach.preview";
    private static final String PREVIEW_VERSION_PATTERN = "1\\.113\\.[0-9]+-preview";
    private static final String PREVIEW_HOST_PREFIX = "https://downloads.example/apk/";
    private static final String APK_NAME = "dalvenex-update.apk";
    /**
     * The single background thread serialises every preference and file access made by the plugin
     * methods; handleOnDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("dalvenex-update", Context.MODE_PRIVATE);
    }

    private DownloadManager manager() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * On Android P and later getLongVersionCode returns the full long code; older releases only
     * expose the int versionCode.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The fixed file in the app-specific external Downloads directory where start tells
     * DownloadManager to write, so verify and install read the same bytes. It throws when external
     * storage is unavailable, and start passes that message to JS.
     */
    private File apk() {
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) throw new IllegalStateException("存储暂不可用，请稍后重试");
        return new File(directory, APK_NAME);
    }

    /**
     * Every state sent to JS carries the recorded target version code, which is 0 when nothing is
     * recorded.
     */
    private JSObject result(String state) {
        JSObject value = new JSObject();
        value.put("state", state);
        value.put("versionCode", prefs().getLong("code", 0));
        return value;
    }

    /**
     * Removing the DownloadManager entry by id also stops an active download. The file and every
     * stored key are then dropped, including the verified and error flags, so a later start begins
     * from nothing.
     */
    private void clear() {
        // A value of 0 means no download job is recorded.
        long id = prefs().getLong("", 0);
        if (id != 0) manager().remove(id);
        File file = apk();
        if (file.isFile()) file.delete();
        prefs().edit().clear().apply();
    }

    @PluginMethod
    public void start(PluginCall call) {
        worker.execute(() -> {
            try {
                String version = call.getString("version", ""), sha = call.getString("sha256", "");
                // Missing versionCode or bytes default to 0, which the checks below reject.
                String url = call.getString("url", ""); long remote = call.getData().optLong("versionCode", 0L), bytes = call.getData().optLong("bytes", 0L);
                PackageInfo installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                // 只允许预览包按固定的版本格式和下载地址更新。
                if (!getContext().getPackageName().equals(PREVIEW_PACKAGE) || !version.matches(PREVIEW_VERSION_PATTERN)
                        || !url.equals(PREVIEW_HOST_PREFIX + "DalveNex-v" + version + ".apk") || !sha.matches("[0-9a-f]{64}")
                        || remote <= code(installed) || bytes <= 0 || bytes > 1024L * 1024 * 1024) {
                    // Example: version 1.113.7-preview is accepted only from the prefix followed
                    // by DalveNex-v1.113.7-preview.apk, with 64 lowercase hex digits of hash, a
                    // version code above the installed one, and a size of 1 to 1,073,741,824
                    // bytes.
                    throw new Exception("");
                }
                // 同一版本已有未失败的下载任务时不要删除，直接返回当前状态；失败的任务重新下载。
                if (prefs().getLong("code", 0) == remote && prefs().getString("hash", "").equals(sha)
                        && prefs().getLong("", 0) != 0) {
                    // This also reports a verification error that status cached earlier as failed,
                    // so a repeated start for the same build downloads again instead of resolving.
                    JSObject current = status();
                    if (!"failed".equals(current.getString("state"))) { call.resolve(current); return; }
                }
                // Any earlier job, file and record are dropped before enqueueing, so only one
                // download id is tracked at a time.
                clear();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // This uses the same directory and name as apk(), so verify and install find the
                // finished file.
                request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, APK_NAME);
                request.setTitle("DalveNex 更新");
                // The notification shows the version without its suffix, e.g. 1.113.7.
                request.setDescription(version.replace("-preview", ""));
                request.setMimeType("application/vnd.android.package-archive");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                long id = manager().enqueue(request);
                // The record is written only after enqueue succeeds. clear() removed verified and
                // error above, so the new file will be checked afresh.
                prefs().edit().putLong("", id).putLong("code", remote).putLong("bytes", bytes).putString("hash", sha).putString("version", version).apply();
                call.resolve(status());
            } catch (Exception error) {
                // Messages such as the storage error from apk() pass through unchanged; exceptions
                // without a message get the generic text.
                call.reject(error.getMessage() == null ? "未能开始下载，请重试" : error.getMessage());
            }
        });
    }

    /**
     * Checks run cheapest first: exact byte size, then the SHA-256 against the stored hash, then
     * the archive's package name, version code and version name against the record and the
     * installed app, and finally the signer set. Any mismatch throws with a user-facing message,
     * and the caller decides whether to delete the file.
     */
    private void verify() throws Exception {
        File file = apk();
        if (!file.isFile() || file.length() != prefs().getLong("bytes", 0)) throw new Exception("安装包不完整，请重新下载");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // The file is hashed in 64 KiB chunks, so an archive of up to 1 GiB is never held in
            // memory at once.
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, matching the format start accepts. The 0xff
        // mask stops negative bytes from sign-extending; for example, byte -1 becomes ff.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hex.toString().equals(prefs().getString("hash", ""))) throw new Exception("安装包校验未通过，请重新下载");
        PackageManager packages = getContext().getPackageManager();
        // The same flag is used for both lookups so the downloaded and installed signer data come
        // from the same source.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo download = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(getContext().getPackageName(), flags);
        if (download == null || !download.packageName.equals(installed.packageName) || code(download) != prefs().getLong("code", 0)
                || code(download) <= code(installed) || !prefs().getString("version", "").equals(download.versionName)) {
            throw new Exception("安装包版本不匹配，请重新检查");
        }
        Signature[] newSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? download.signingInfo.getApkContentsSigners() : download.signatures;
        Signature[] oldSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // The signer sets must be the same size, and every new signer must appear among the
        // installed ones.
        if (newSignatures == null || oldSignatures == null || newSignatures.length == 0 || newSignatures.length != oldSignatures.length) throw new Exception("安装包签名不匹配");
        for (Signature next : newSignatures) {
            boolean matched = false;
            for (Signature old : oldSignatures) if (Arrays.equals(next.toByteArray(), old.toByteArray())) matched = true;
            if (!matched) throw new Exception("安装包签名不匹配");
        }
    }

    /**
     * States are resolved in order. No job gives idle. A recorded version no longer newer than the
     * installed app, such as after the update is installed, clears the record and gives idle. A
     * cached verification error gives failed. A job missing from DownloadManager clears the record
     * and gives idle. Otherwise the download status decides.
     */
    private JSObject status() throws Exception {
        long id = prefs().getLong("", 0);
        if (id == 0) return result("idle");
        PackageInfo installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        if (prefs().getLong("code", 0) <= code(installed)) { clear(); return result("idle"); }
        if (prefs().contains("error")) { JSObject value = result("failed"); value.put("message", prefs().getString("error", "下载失败，请重试")); return value; }
        try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(id))) {
            if (!cursor.moveToFirst()) { clear(); return result("idle"); }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            if (status == DownloadManager.STATUS_FAILED) { JSObject value = result("failed"); value.put("message", "下载失败，请检查网络后重试"); return value; }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // A successful download is hashed only once, and the verified flag skips this on
                // later polls. On failure the file is deleted and the message stored, so later
                // polls report failed before querying DownloadManager.
                if (!prefs().getBoolean("verified", false)) {
                    try { verify(); prefs().edit().putBoolean("verified", true).apply(); }
                    catch (Exception error) { apk().delete(); prefs().edit().putString("error", error.getMessage()).apply(); JSObject value = result("failed"); value.put("message", error.getMessage()); return value; }
                }
                JSObject ready = result("ready");
                // Before Android O there is no per-app install permission, so canInstall is true.
                ready.put("canInstall", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls());
                return ready;
            }
            // Any other status, such as pending or running, is reported as downloading; the byte
            // count is clamped so a negative value never reaches JS.
            JSObject value = result(status == DownloadManager.STATUS_PAUSED ? "paused" : "downloading");
            value.put("downloaded", Math.max(0, downloaded)); value.put("total", prefs().getLong("bytes", 0));
            return value;
        }
    }

    @PluginMethod
    public void status(PluginCall call) { worker.execute(() -> { try { call.resolve(status()); } catch (Exception error) { call.reject("无法读取下载状态，请重试"); } }); }

    @PluginMethod
    public void cancel(PluginCall call) { worker.execute(() -> { try { clear(); call.resolve(result("idle")); } catch (Exception error) { call.reject("未能取消下载，请重试"); } }); }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                // The ready check runs status(), which performs the first verification if a
                // finished download has not been checked yet.
                if (!"ready".equals(status().getString("state"))) throw new Exception("");
                verify(); // 安装前再次复检最终字节和签名。
                // Starting activities happens on the UI thread, while the hashing above stays on
                // the worker.
                getActivity().runOnUiThread(() -> {
                    try {
                        JSObject response = new JSObject();
                        // On Android O and later, without permission this opens the settings page
                        // for this package and reports "permission", and JS must call install
                        // again once permission is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
                            getActivity().startActivity(settings); response.put("state", "permission");
                        } else {
                            // The authority is the package name plus ".fileprovider", and
                            // getUriForFile needs a FileProvider declared with that authority
                            // covering this directory.
                            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk());
                            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(install); response.put("state", "installer");
                        }
                        call.resolve(response);
                    } catch (Exception error) { call.reject("未能打开系统安装，请重试"); }
                });
            } catch (Exception error) { call.reject(error.getMessage() == null ? "" : error.getMessage()); }
        });
    }

    /**
     * shutdown accepts no new tasks but lets queued ones finish.
     */
    @Override protected void handleOnDestroy() { worker.shutdown(); }
}
