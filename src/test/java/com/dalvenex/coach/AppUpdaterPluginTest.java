/*
 * Tests the DalveNexUpdater plugin against Robolectric's DownloadManager and PackageManager
 * shadows. Setup fetches the download manager, enqueues one unrelated request so that the plugin's
 * request gets id 1, and signs the installed package with KEY. `update` builds a start payload
 * whose hash and size match APK, with optional overrides. `downloaded` plays the download
 * manager's part: it writes bytes to the request's destination, registers archive info signed by a
 * chosen key and marks the request successful. Each test then observes the plugin only through its
 * start, status, cancel and install answers.
 */
package com.dalvenex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class AppUpdaterPluginTest extends AppTestBase {
  private static final String VERSION = "1.113.4-preview";
  private static final String URL = "https://downloads.example/apk/DalveNex-v" + VERSION + ".apk";
  /**
   * The payload's expected hash and size come from these 13 bytes.
   */
  private static final byte[] APK = "an update apk".getBytes(StandardCharsets.US_ASCII);
  /**
   * The installed app's signer; an archive signed by any other key should not match.
   */
  private static final Signature KEY = new Signature(new byte[] { 1, 2, 3, 4 });

  private DownloadManager downloads;

  @Before
  public void installedAndQueue() {
    downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // Robolectric numbers downloads from 0, which the plugin reads as none: the first is another app's.
    downloads.enqueue(new DownloadManager.Request(Uri.parse("https://other.example/file")));
    // Gives the installed package KEY as its signer, so an archive signed by KEY matches it.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(KEY);
  }

  private static SigningInfo signedBy(Signature key) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] { key });
    return info;
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, two digits per byte; `& 0xff` stops sign extension, so byte -1 prints as "ff"
    // rather than a run of f's.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value & 0xff));
    return hex.toString();
  }

  private static JSObject update(Object... changes) throws Exception {
    // The default payload is valid: versionCode 2 is above the installed 1, and bytes is 13, the
    // length of APK.
    JSObject update = options("version", VERSION, "url", URL, "sha256", sha256(APK), "versionCode", 2, "bytes", APK.length);
    // A later pair overwrites the default for the same key.
    for (int i = 0; i < changes.length; i += 2) update.put((String) changes[i], changes[i + 1]);
    return update;
  }

  /** The download of the update finishes with these bytes, an archive signed by `key`. */
  private void downloaded(long id, byte[] bytes, Signature key) throws Exception {
    // Reads the destination the plugin itself chose for its request, so the bytes land where the
    // plugin will look.
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
    File file = new File(request.getDestination().getPath());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    PackageInfo archive = new PackageInfo();
    archive.packageName = activity.getPackageName();
    archive.versionName = VERSION;
    archive.setLongVersionCode(2);
    archive.signingInfo = signedBy(key);
    // Archive info is keyed by the file's absolute path, which is how the package manager shadow
    // finds it for that file.
    shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    // The status is set last, so the file and archive info already exist when the download counts
    // as finished.
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
  }

  private File apk() {
    return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dalvenex-update.apk");
  }

  @Test
  public void startEnqueuesTheCheckedUpdateOnce() throws Exception {
    assertEquals("downloading", resolved(call("DalveNexUpdater", "start", update())).getString("state"));
    // Id 1, because the unrelated request from setup took id 0.
    DownloadManager.Request request = shadowOf(downloads).getRequest(1);
    assertEquals(URL, shadowOf(request).getUri().toString());
    assertEquals(apk().getAbsolutePath(), shadowOf(request).getDestination().getPath());
    // Starting the same update again answers with its details, and the request count stays at 2
    // (the unrelated one plus one), so nothing was enqueued twice.
    assertEquals(2, resolved(call("DalveNexUpdater", "start", update())).getLong("versionCode"));
    assertEquals(2, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void startRejectsAnythingElse() throws Exception {
    // Each row breaks one rule: a different version with a matching URL, a different file name, an
    // uppercase hash, a version code no higher than the installed 1, and a size of 0.
    Object[][] bad = {
        { "version", "1.114.0-preview", "url", "https://downloads.example/apk/DalveNex-v1.114.0-preview.apk" },
        { "url", "https://downloads.example/apk/other.apk" },
        { "sha256", sha256(APK).toUpperCase() },
        { "versionCode", 1 },
        { "bytes", 0 } };
    for (Object[] change : bad) assertRejected(null, call("DalveNexUpdater", "start", update(change)));
    // Only the unrelated request from setup remains, so no bad payload was enqueued.
    assertEquals(1, shadowOf(downloads).getRequestCount());
  }

  @Test
  public void statusFollowsTheDownload() throws Exception {
    assertEquals("idle", resolved(call("DalveNexUpdater", "status")).getString("state"));
    resolved(call("DalveNexUpdater", "start", update()));
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(1));
    request.setStatus(DownloadManager.STATUS_RUNNING);
    // 5 of the 13 expected bytes so far; the total comes from the payload's bytes field.
    request.setBytesSoFar(5);
    JSONObject running = resolved(call("DalveNexUpdater", "status"));
    assertEquals("downloading", running.getString("state"));
    assertEquals(5, running.getLong("downloaded"));
    assertEquals(APK.length, running.getLong("total"));
    request.setStatus(DownloadManager.STATUS_PAUSED);
    assertEquals("paused", resolved(call("DalveNexUpdater", "status")).getString("state"));
    request.setStatus(DownloadManager.STATUS_FAILED);
    assertEquals("failed", resolved(call("DalveNexUpdater", "status")).getString("state"));
    // Once the download succeeds and the file matches both the hash and the signer, the state
    // becomes ready.
    downloaded(1, APK, KEY);
    assertEquals("ready", resolved(call("DalveNexUpdater", "status")).getString("state"));
  }

  @Test
  public void aDownloadThatDoesNotMatchFailsIsRemovedAndStartsAgain() throws Exception {
    resolved(call("DalveNexUpdater", "start", update()));
    // Same length as APK but with a different last letter, so only the hash check can catch it.
    downloaded(1, "an update apq".getBytes(StandardCharsets.US_ASCII), KEY);
    JSONObject failed = resolved(call("DalveNexUpdater", "status"));
    assertEquals("failed", failed.getString("state"));
    assertEquals("安装包校验未通过，请重新下载", failed.getString("message"));
    // A file that fails its check is deleted, so a new start can download again.
    assertFalse(apk().exists());

    assertEquals("downloading", resolved(call("DalveNexUpdater", "start", update())).getString("state"));
    // The second download gets id 2 and carries the right bytes but a foreign signer, which gives
    // the signature message instead.
    downloaded(2, APK, new Signature(new byte[] { 9, 9 }));
    assertEquals("安装包签名不匹配", resolved(call("DalveNexUpdater", "status")).getString("message"));
  }

  @Test
  public void cancelRemovesTheDownloadAndItsFile() throws Exception {
    resolved(call("DalveNexUpdater", "start", update()));
    downloaded(1, APK, KEY);
    assertEquals("idle", resolved(call("DalveNexUpdater", "cancel")).getString("state"));
    // Cancel removes the request from the download manager as well as the file.
    assertNull(shadowOf(downloads).getRequest(1));
    assertFalse(apk().exists());
    assertEquals("idle", resolved(call("DalveNexUpdater", "status")).getString("state"));
  }

  @Test
  public void installOpensSettingsOrTheInstaller() throws Exception {
    // With no finished download there is nothing to install, so the call is rejected.
    assertRejected(null, call("DalveNexUpdater", "install"));
    resolved(call("DalveNexUpdater", "start", update()));
    downloaded(1, APK, KEY);
    // While the app may not install packages, install opens the unknown-sources settings page for
    // this package instead of the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertEquals("permission", resolved(call("DalveNexUpdater", "install")).getString("state"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.dalvenex.coach.preview", settings.getDataString());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("installer", resolved(call("DalveNexUpdater", "install")).getString("state"));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer gets a FileProvider content URI with a read grant, not a file path.
    assertEquals("com.dalvenex.coach.preview.fileprovider", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
