/*
 * Tests MainActivity's start-up, its fallback when a page fails to load, and its back handling.
 * `fail` hands the bridge's web view client an error for a request to app.js, marked as main-frame
 * or not. `back` presses back, checks that the page was asked through an appBack script, and
 * answers that script's callback with a JSON string. CountingWebView records how often a web view
 * is told to load a page.
 */
package com.dalvenex.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

public class MainActivityTest extends AppTestBase {
  /**
   * The page bundled in the app's assets.
   */
  private static final String OFFLINE = "file:///android_asset/public/index.html";

  @Test
  public void startRegistersPluginsAndAnswersThePage() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("LFVoice"));
    assertNotNull(activity.getBridge().getPlugin("DalveNexReport"));
    assertNotNull(activity.getBridge().getPlugin("DalveNexUpdater"));
    // At start the web view loads the bridge's app URL.
    assertEquals(activity.getBridge().getAppUrl(), webView().getLastLoadedUrl());
    // The bundled page must exist in the assets; open throws if it does not.
    activity.getAssets().open("public/index.html").close();
    JSONObject info = resolved(call("DalveNexReport", "appInfo"));
    assertEquals("1.113.0-preview", info.getString("version"));
    assertEquals(1, info.getLong("versionCode"));
    assertEquals("com.dalvenex.coach.preview", info.getString("applicationId"));
  }

  private void fail(WebView view, boolean mainFrame) {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://localhost/app.js"); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    WebResourceError error = new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "offline"; }
    };
    webView().getWebViewClient().onReceivedError(view, request, error);
  }

  /** A web view that counts the pages it is asked to load. */
  private static class CountingWebView extends WebView {
    /**
     * Incremented on every loadUrl call, including the test's own.
     */
    int loads;
    CountingWebView(Context context) { super(context); }
    @Override public void loadUrl(String url) { loads++; super.loadUrl(url); }
  }

  @Test
  public void failedPageLoadShowsTheBundledPageOnce() {
    WebView app = activity.getBridge().getWebView();
    fail(app, false);
    // A failed sub-resource leaves the current page alone.
    assertEquals(activity.getBridge().getAppUrl(), webView().getLastLoadedUrl());
    fail(app, true);
    // A main-frame failure switches the web view to the bundled page.
    assertEquals(OFFLINE, webView().getLastLoadedUrl());
    CountingWebView fallback = new CountingWebView(activity);
    fallback.loadUrl(OFFLINE);
    // A web view already showing the bundled page is not reloaded when it fails, so loads stays at
    // the 1 from the explicit loadUrl.
    fail(fallback, true);
    assertEquals(1, fallback.loads);
  }

  private void back(String pageAnswer) {
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(webView().getLastEvaluatedJavascript().contains("appBack"));
    // "1" tells the activity that the page handled back itself; "0" says it did not.
    webView().getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
  }

  @Test
  public void backPressGoesToThePageThenNeedsASecondPressToExit() throws Exception {
    // The page handles this press, so the activity neither shows a toast nor finishes.
    back("\"1\"");
    assertFalse(activity.isFinishing());
    assertNull(ShadowToast.getTextOfLatestToast());
    // An unhandled press shows the exit hint instead of finishing.
    back("\"0\"");
    assertFalse(activity.isFinishing());
    assertEquals("再按一次退出 DalveNex", ShadowToast.getTextOfLatestToast());
    // After a 2.1 s wait, the next unhandled press only shows the hint again; a press right after
    // it finishes the activity.
    Thread.sleep(2100);
    back("\"0\"");
    assertFalse(activity.isFinishing());
    back("\"0\"");
    assertTrue(activity.isFinishing());
  }
}
