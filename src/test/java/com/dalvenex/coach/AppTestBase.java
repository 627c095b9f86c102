package com.dalvenex.coach;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and calls its plugins the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  private int callbacks;

  @Before
  public void launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  protected ShadowWebView webView() {
    return shadowOf(activity.getBridge().getWebView());
  }

  /** Posts a call through the bridge's JavaScript interface and returns the answer the page gets. */
  protected JSONObject call(String plugin, String method, JSObject options) throws Exception {
    String callbackId = "test-" + (++callbacks);
    JSObject message = new JSObject();
    message.put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method).put("options", options);
    MessageHandler bridge = (MessageHandler) webView().getJavascriptInterface("androidBridge");
    assertNotNull(bridge);
    bridge.postMessage(message.toString());
    return answer(callbackId);
  }

  protected JSONObject call(String plugin, String method) throws Exception {
    return call(plugin, method, new JSObject());
  }

  /** Waits for the answer to a call, as `window.Capacitor.fromNative(…)` run in the page. */
  protected JSONObject answer(String callbackId) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView().getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (callbackId.equals(data.getString("callbackId"))) return data;
      }
      Thread.sleep(10);
    }
    fail("no answer to " + callbackId);
    return null;
  }
}
