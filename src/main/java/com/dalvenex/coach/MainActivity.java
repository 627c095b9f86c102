/*
 * Hosts the app's web content in a Capacitor bridge and adds two native behaviours on top of it.
 * First, a web view client reloads the bundled local page whenever a main-frame load fails.
 * Second, a back-press callback asks the page's own `appBack` handler to consume the press. Only
 * when the page declines does a second press within two seconds close the activity; the first
 * press only shows a toast.
 */
package com.dalvenex.coach;

import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  /**
   * Wall-clock time in milliseconds of the last back press the page did not consume; 0 means no
   * press is pending.
   */
  private long lastBackAt;
  private static final String BACK_PROBE_JS = "(function(){try{return (typeof appBack==='function' && appBack()) ? '1' : '0';}catch(e){return '0';}})()";
  private static final String OFFLINE_URL = "file:///android_asset/public/index.html";

  private void setupOfflineFallback() {
    if (bridge == null) return;
    try {
      // Capacitor's own client is extended rather than replaced, so `super.onReceivedError` keeps
      // the bridge's default error handling.
      bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          super.onReceivedError(view, request, error);
          // Subresource failures such as images or scripts are ignored; only a failed page load
          // triggers the fallback.
          if (request == null || !request.isForMainFrame()) return;
          String current = view.getUrl();
          // Skipping the reload when the fallback page is already showing prevents a reload loop
          // if that page itself fails.
          if (!OFFLINE_URL.equals(current)) view.loadUrl(OFFLINE_URL);
        }
      });
    } catch (Throwable ignored) {
      // 保持 Capacitor 默认客户端
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugins must be registered before `super.onCreate`, because the bridge is built and its
    // plugins loaded there. The bridge also has to exist before `setupOfflineFallback` runs.
    registerPlugin(LFVoicePlugin.class);
    registerPlugin(TrainingReportPlugin.class);
    registerPlugin(AppUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
    setupOfflineFallback();
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = bridge == null ? null : bridge.getWebView();
        // With no web view, this callback disables itself and re-dispatches, so the system default
        // back behaviour runs instead.
        if (wv == null) { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); return; }
        wv.evaluateJavascript(BACK_PROBE_JS, new ValueCallback<String>() {
          @Override public void onReceiveValue(String value) {
            // `evaluateJavascript` delivers the result JSON-encoded, so the script's '1' arrives
            // as "\"1\"". The page handled the press, so any pending exit is reset.
            if ("\"1\"".equals(value)) { lastBackAt = 0; return; }
            long now = System.currentTimeMillis();
            // Example: presses at t=1000 and t=2500 differ by 1500 ms, which is under 2000, so the
            // second press finishes the activity.
            if (now - lastBackAt < 2000) { finish(); return; }
            lastBackAt = now;
            Toast.makeText(MainActivity.this, "再按一次退出 DalveNex", Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
  }
}
