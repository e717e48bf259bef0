/*
 * Stand-in for the web POS page, which can't be had here: the WebView is Robolectric's, and what
 * the app hands to window.POSNativeMessage is told to the device as "page <- JSON". The page's own
 * calls (ready, postMessage, links) are the script's lines, see Device.
 */
package com.alvetia.posprint.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PosPage extends ShadowWebView {
    private static final Pattern CALL = Pattern.compile("window\\.POSNativeMessage\\((\".*\")\\);$");
    static volatile Consumer<String> sink = line -> {};

    /** The page loads and enters the WebView's history, which back goes through. */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pushEntryToHistory(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher call = CALL.matcher(script);
        try {
            sink.accept(call.find() ? "page <- " + new JSONArray("[" + call.group(1) + "]").getString(0)
                    : "page: ran " + script);
        } catch (JSONException error) {
            sink.accept("page: bad call " + script);
        }
    }
}
