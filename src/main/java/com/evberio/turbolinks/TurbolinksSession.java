/*
 * Keeps one WebView for the whole process and connects the Turbolinks controller in the loaded
 * page to whichever screen is current. Each screen hands its activity, adapter and container to
 * the session through the chained setters, then calls visit(). A visit goes through the page's
 * Turbolinks once the bridge script has reported it ready; otherwise it does a full load. Every
 * finished load injects the bridge script again, and a new load clears readiness. The page's calls
 * come back through the JavaScript interface methods, which pass them to the adapter on the UI
 * thread. activity, adapter and view must be set before the first page finishes or a bridge call
 * arrives, because the callbacks use all three without checks.
 */
package com.evberio.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The WebView shared by all screens, and the bridge between the page's Turbolinks and the current TurbolinksAdapter
 */
public class TurbolinksSession {
    /**
     * Global name under which the session is exposed to page scripts; the bridge script receives
     * this global as its parameter n.
     */
    static final String JS_INTERFACE = "TurbolinksNative";
    // Run in each loaded page: hands the page's Turbolinks visits to the native adapter
    private static final String BRIDGE_SCRIPT = "(function(n){"
            + "if(!window.Turbolinks||!Turbolinks.controller){n.turbolinksIsReady(false);return;}"
            + "Turbolinks.controller.adapter={"
            + "visitProposedToLocationWithAction:function(l,a){n.visitProposedToLocationWithAction(l.absoluteURL,a);},"
            + "visitStarted:function(v){v.issueRequest();v.changeHistory();v.loadCachedSnapshot();},"
            + "visitRequestCompleted:function(v){v.loadResponse();},"
            + "visitRequestFailedWithStatusCode:function(v,c){n.visitRequestFailedWithStatusCode(c);},"
            + "visitCompleted:function(v){v.followRedirect();n.visitCompleted();},"
            + "pageInvalidated:function(){n.pageInvalidated();}};"
            + "n.turbolinksIsReady(true);})(" + JS_INTERFACE + ");";

    /**
     * Created on the first getDefault call and then reused by every later caller in the process.
     */
    private static TurbolinksSession defaultInstance;

    private final WebView webView;
    /**
     * Replaced each time a screen calls activity(); bridge callbacks post to whichever activity
     * was set last.
     */
    private Activity activity;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    /**
     * One-shot flag: set through restoreWithCachedSnapshot and cleared by the next visit, whatever
     * path that visit takes.
     */
    private boolean restoreWithCachedSnapshot;
    /**
     * Volatile because the bridge writes it from a WebView background thread while visit() reads
     * it on the UI thread.
     */
    private volatile boolean turbolinksIsReady;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        // Registered before any page loads, so the global already exists when the bridge script
        // runs on the first page.
        webView.addJavascriptInterface(this, JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A full page load replaces the page's Turbolinks controller, so until the bridge
                // reports again, visits fall back to loadUrl.
                resetToColdBoot();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TurbolinksLog.d("Page finished: " + url);
                // The script reports false when the page has no Turbolinks controller; otherwise
                // it installs the native adapter and then reports true.
                webView.evaluateJavascript(BRIDGE_SCRIPT, null);
                // Stops the pull-to-refresh spinner, whether the load came from a pull, a cold
                // boot or a reload.
                TurbolinksSession.this.view.refreshLayout.setRefreshing(false);
                adapter.onPageFinished();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                TurbolinksLog.e("Error " + errorCode + " loading " + failingUrl + ": " + description);
                // Only the error code reaches the adapter; the description and failing URL are
                // logged.
                adapter.onReceivedError(errorCode);
            }
        });
    }

    public static TurbolinksSession getDefault(Context context) {
        // Uses the application context so that the long-lived WebView does not keep the first
        // screen's activity alive.
        if (defaultInstance == null) defaultInstance = new TurbolinksSession(context.getApplicationContext());
        return defaultInstance;
    }

    public WebView getWebView() {
        return webView;
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        // Moves the shared WebView out of the previous screen's container and into this one.
        view.attachWebView(webView);
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public void resetToColdBoot() {
        turbolinksIsReady = false;
    }

    public void visit(String location) {
        // For example, with the flag set the visit uses "restore" and the flag is reset, so the
        // visit after it uses "advance" again.
        String action = restoreWithCachedSnapshot ? "restore" : "advance";
        restoreWithCachedSnapshot = false;
        if (turbolinksIsReady) {
            TurbolinksLog.d("Turbolinks visit (" + action + "): " + location);
            // JSONObject.quote turns the location into a quoted and escaped JS string literal, so
            // quotes or backslashes in a URL cannot break the script.
            webView.evaluateJavascript("Turbolinks.controller.startVisitToLocationWithAction(Turbolinks.Location.wrap("
                    + JSONObject.quote(location) + "),'" + action + "');", null);
        } else {
            TurbolinksLog.d("Cold boot: " + location);
            // A cold boot does a full load; its onPageFinished injects the bridge again, and that
            // restores Turbolinks visits.
            webView.loadUrl(location);
        }
    }

    // Called by the bridge script from the page, off the UI thread

    @JavascriptInterface
    public void turbolinksIsReady(boolean ready) {
        turbolinksIsReady = ready;
    }

    @JavascriptInterface
    public void visitProposedToLocationWithAction(String location, String action) {
        // Interface calls arrive off the UI thread, so they are posted to the activity's UI thread
        // before the adapter handles them.
        activity.runOnUiThread(() -> adapter.visitProposedToLocationWithAction(location, action));
    }

    @JavascriptInterface
    public void visitRequestFailedWithStatusCode(int statusCode) {
        activity.runOnUiThread(() -> adapter.requestFailedWithStatusCode(statusCode));
    }

    @JavascriptInterface
    public void visitCompleted() {
        activity.runOnUiThread(() -> adapter.visitCompleted());
    }

    @JavascriptInterface
    public void pageInvalidated() {
        activity.runOnUiThread(() -> adapter.pageInvalidated());
    }
}
