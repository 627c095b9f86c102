/*
 * Starts MainActivity under Robolectric and drives its plugins through the same bridge message the
 * page posts. Before each test, `launch` clears FileProvider's cached roots, sets a WebView
 * package on the shadow and then builds the activity. `send` posts a JSON message to the
 * "androidBridge" interface under a fresh callback id. `answer` then polls the last evaluated
 * script for the `fromNative` reply carrying that id. `await` is the polling loop everything
 * shares: it idles the main looper so posted work runs, then asks the supplier again. When a call
 * opens a system dialog before it answers, a test chains `send`, `answerPermission` or
 * `startedForResult`, and then `answer`.
 */
package com.dalvenex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

/** Launches MainActivity as Android does and calls its plugins the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected MainActivity activity;
  /**
   * Counts calls per test instance, so ids run "test-1", "test-2", … and each reply can be matched
   * to its own call.
   */
  private int callbacks;

  @Before
  public void launch() throws Exception {
    // FileProvider keeps its roots in a static map, while each test gets new folders.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // The WebView package is set on the shadow before the activity is built, so it is already in
    // place while setup runs.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() moves the activity through create, start and resume before the test body runs.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  protected ShadowWebView webView() {
    return shadowOf(activity.getBridge().getWebView());
  }

  /** Posts a call through the bridge's JavaScript interface, as the page does; returns its callback id. */
  protected String send(String plugin, String method, JSObject options) {
    String callbackId = "test-" + (++callbacks);
    JSObject message = new JSObject();
    message.put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method).put("options", options);
    // The interface the bridge registered on the web view; if it is missing, the assertion fails
    // the test instead of throwing a NullPointerException.
    MessageHandler bridge = (MessageHandler) webView().getJavascriptInterface("androidBridge");
    assertNotNull(bridge);
    bridge.postMessage(message.toString());
    return callbackId;
  }

  /** Waits for the activity that a call started for a result. */
  protected ShadowActivity.IntentForResult startedForResult() {
    return await(() -> shadowOf(activity).getNextStartedActivityForResult());
  }

  /** Answers the system's permission dialog that a call opened. */
  protected void answerPermission(boolean grant) {
    ShadowActivity.IntentForResult asked = startedForResult();
    String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // There is one result per requested name, all the same, because a test grants or denies
    // everything that was asked.
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The shadow application's grants are changed as well, so a later permission check agrees with
    // the answer the dialog returned.
    if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
    else shadowOf(activity.getApplication()).denyPermissions(names);
    // The reply goes back against the same intent, with the names and results extras that the
    // system's permission activity returns.
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Calls a plugin method and returns the answer the page gets. */
  protected JSONObject call(String plugin, String method, JSObject options) {
    return answer(send(plugin, method, options));
  }

  protected JSONObject call(String plugin, String method) {
    return call(plugin, method, new JSObject());
  }

  /** Waits for the answer to a call, run in the page as `window.Capacitor.fromNative(…)`. */
  protected JSONObject answer(String callbackId) {
    String prefix = "window.Capacitor.fromNative(";
    return await(() -> {
      String script = webView().getLastEvaluatedJavascript();
      // Other evaluated scripts, or none yet, give null, so `await` keeps polling.
      if (script == null || !script.startsWith(prefix)) return null;
      try {
        // Drops the prefix and the closing parenthesis, leaving the JSON argument:
        // `window.Capacitor.fromNative({"callbackId":"test-1",…})` becomes
        // `{"callbackId":"test-1",…}`.
        JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        // A reply to a different call counts as not yet answered.
        return callbackId.equals(data.getString("callbackId")) ? data : null;
      } catch (JSONException e) {
        // A reply that is not JSON fails the test at once instead of waiting for the timeout.
        throw new AssertionError(e);
      }
    });
  }

  /** Runs the main looper until the other threads have produced a value. */
  protected static <T> T await(Supplier<T> value) {
    // 500 rounds with a 10 ms sleep each give at least about five seconds before the test fails as
    // timed out.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      if (result != null) return result;
      // The sleep gives background threads time to finish work that the next idle can then
      // deliver.
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("timed out");
  }

  protected static JSObject options(Object... pairs) {
    JSObject options = new JSObject();
    // Arguments alternate key and value; a key that is not a String throws ClassCastException, and
    // an odd count throws when the last value is read.
    for (int i = 0; i < pairs.length; i += 2) {
      options.put((String) pairs[i], pairs[i + 1]);
    }
    return options;
  }

  protected static void assertRejected(String code, JSONObject answer) throws JSONException {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    // A null code checks only that the call failed, whatever its error code.
    if (code != null) assertEquals(answer.toString(), code, answer.getJSONObject("error").getString("code"));
  }

  protected static JSONObject resolved(JSONObject answer) throws JSONException {
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A success without a data object becomes an empty object, so callers always get an object to
    // read.
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }
}
