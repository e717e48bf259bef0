/*
 * Hosts the web point-of-sale page in a full-screen WebView and connects it to the native receipt
 * printer bridge. The page sends JSON through the AndroidPOS JavaScript interface, which forwards
 * print requests to NativePrinterBridge. Results come back through sendToWeb, which calls the
 * page's POSNativeMessage function. Both directions are dropped unless the WebView is on the POS
 * path of the configured https host, and navigation to any other address is cancelled. Lifecycle
 * events are passed on to the updater and, on destroy, to the bridge.
 */
package com.alvetia.posprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class PosLauncherActivity extends Activity {
  private static final String TAG = "VendorPOSBridge";
  private static final String POS_URL = "https://invoice.pos-vendor.example/pos";
  /**
   * Request code used for the Bluetooth runtime permission prompt.
   */
  private static final int REQUEST_BLUETOOTH = 2101;

  private WebView webView;
  private NativePrinterBridge printerBridge;
  private AppUpdater updater;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bridge replies are routed back to the page through sendToWeb.
    printerBridge = new NativePrinterBridge(this, this::sendToWeb);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // The page cannot read file or content URLs.
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    webView.getSettings().setSupportMultipleWindows(false);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // Exposed to page scripts as window.AndroidPOS.
    webView.addJavascriptInterface(new WebPrinterInterface(), "AndroidPOS");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load, so only https URLs on the configured host and default
        // port open in the WebView; the String overload serves older Android versions.
        return !trusted(request.getUrl().toString());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !trusted(url);
      }
    });
    setContentView(webView);
    // Asked at start-up, so the permission the bridge checks can be granted before the first
    // print.
    requestBluetoothIfNeeded();
    webView.loadUrl(POS_URL);
    updater = new AppUpdater(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (updater != null) updater.resume();
  }

  @Override
  protected void onPause() {
    if (updater != null) updater.pause();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (updater != null) updater.onActivityResult(requestCode);
  }

  private void requestBluetoothIfNeeded() {
    // Both permissions are requested together if either one is missing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
      }, REQUEST_BLUETOOTH);
    }
  }

  private void sendToWeb(String json) {
    runOnUiThread(() -> {
      // Messages are dropped once the page has navigated away from the POS path.
      if (!onPos()) return;
      // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
      // receives a string; the existence check avoids a script error before the page defines its
      // handler.
      webView.evaluateJavascript(
        "window.POSNativeMessage && window.POSNativeMessage(" + JSONObject.quote(json) + ");",
        null
      );
    });
  }

  @Override
  public void onBackPressed() {
    // Back moves through WebView history first and leaves the activity only when there is none.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // Teardown order: updater, then printer bridge, then the JavaScript interface is removed
    // before the WebView is destroyed.
    if (updater != null) updater.close();
    printerBridge.close();
    webView.removeJavascriptInterface("AndroidPOS");
    webView.destroy();
    super.onDestroy();
  }

  private boolean trusted(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    // A URL with no explicit port gives -1, so both the default port and an explicit 443 pass; any
    // other scheme, host or port fails.
    return "https".equals(uri.getScheme())
        && "invoice.pos-vendor.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * True only for the /pos path, with or without a trailing slash, on an address that passes the
   * URL check.
   */
  private boolean onPos() {
    if (webView == null || !trusted(webView.getUrl())) return false;
    String path = Uri.parse(webView.getUrl()).getPath();
    return "/pos".equals(path) || "/pos/".equals(path);
  }

  public final class WebPrinterInterface {
    @JavascriptInterface
    public String ready() {
      return message(
        "bridge_ready", null, null, true, null, "Native printer bridge ready"
      );
    }

    @JavascriptInterface
    public void postMessage(String json) {
      // JavaScript interface methods are called off the main thread, so the message is handled on
      // the UI thread, where the WebView URL and bridge state are read.
      runOnUiThread(() -> {
        if (!onPos()) return;
        try {
          JSONObject message = new JSONObject(json);
          // A version 1 bridge_ack is logged and consumed; everything else goes to the bridge,
          // including text that is not JSON, which the bridge answers with INVALID_JSON.
          if (message.optInt("version") == 1
              && "bridge_ack".equals(message.optString("action"))) {
            Log.i(TAG, "POS JavaScript acknowledged native printer bridge");
            return;
          }
        } catch (JSONException ignored) {
        }
        printerBridge.handleMessage(json);
      });
    }
  }

  /**
   * Builds the versioned envelope used by both classes; a null request id, client id or error code
   * leaves that key out, so a success result has no error_code key.
   */
  static String message(String action, String requestId, String clientUuid, boolean success,
                         String errorCode, String message) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("version", 1);
      payload.put("action", action);
      if (requestId != null) payload.put("request_id", requestId);
      if (clientUuid != null) payload.put("client_uuid", clientUuid);
      payload.put("success", success);
      if (errorCode != null) payload.put("error_code", errorCode);
      payload.put("message", message);
    } catch (JSONException error) {
      // Wraps the checked JSONException in an unchecked exception, so callers need no try block.
      throw new IllegalStateException(error);
    }
    return payload.toString();
  }
}
