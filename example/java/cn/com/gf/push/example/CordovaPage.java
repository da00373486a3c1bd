package cn.com.gf.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part of the example: what cordova.js does in the WebView. The page finishes loading,
 * opens the bridge with the prompt "gap_init:" and calls cordova.exec through "gap:" prompts, which
 * go through the real SystemWebChromeClient, CordovaBridge, PluginManager and CallbackContext; the
 * results come back encoded as Cordova's message queue sends them to cordova.js.
 */
public class CordovaPage {
    static final String URL = "file:///android_asset/www/index.html";

    /** The WebView, recording each javascript: URL loaded into it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (url != null && url.startsWith("javascript:"))
                scripts.add(url);
        }
    }

    private final WebView webView;
    private final int secret;
    private int callbacks = 0;

    public CordovaPage(Activity activity) {
        // CordovaActivity gives its WebView the id 100
        webView = (WebView) activity.findViewById(100);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /**
     * cordova.exec(success, error, service, action, args): "success: value" or "error: value".
     */
    public String exec(String service, String action, String args) {
        String callbackId = service + (++callbacks);
        String encoded = prompt(args, "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId));
        return decode(encoded, callbackId);
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, URL, message, defaultValue, result);
        return result.getStringResult();
    }

    /**
     * Reads the queue's messages, each "LENGTH MESSAGE", a message "S|F keep status callbackId
     * payload", and answers the one for callbackId.
     */
    static String decode(String encoded, String callbackId) {
        int at = 0;
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;

            String[] parts = message.split(" ", 3);
            if (parts.length == 3 && parts[1].equals(callbackId))
                return (message.charAt(0) == 'S' ? "success: " : "error: ") + payload(parts[2]);
        }
        return "no result";
    }

    private static String payload(String p) {
        switch (p.isEmpty() ? 'N' : p.charAt(0)) {
            case 's':
            case 'n':
                return p.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return p;
        }
    }
}
