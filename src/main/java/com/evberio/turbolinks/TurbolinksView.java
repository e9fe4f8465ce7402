/*
 * Hosts the session's shared WebView inside a pull-to-refresh layout for one screen. The layout
 * asks this view whether the page can scroll up before it starts a pull, and it calls onRefresh to
 * reload. The session attaches the WebView through attachWebView and stops the spinner when the
 * load finishes.
 */
package com.evberio.turbolinks;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The screen's container for the session's shared WebView, inside a pull-to-refresh layout
 */
public class TurbolinksView extends FrameLayout implements TurbolinksScrollUpCallback, SwipeRefreshLayout.OnRefreshListener {
    final TurbolinksSwipeRefreshLayout refreshLayout;
    private WebView webView;

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new TurbolinksSwipeRefreshLayout(context);
        refreshLayout.setCallback(this);
        refreshLayout.setOnRefreshListener(this);
        addView(refreshLayout);
    }

    void attachWebView(WebView webView) {
        // A view can only have one parent, so the WebView is first removed from the previous
        // screen's container, or addView would throw.
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        this.webView = webView;
        refreshLayout.addView(webView);
    }

    @Override
    public boolean canChildScrollUp() {
        // A pull starts only when the page is at its top. For example, with scrollY 50 this
        // returns true and the gesture scrolls the page instead. It is false before a WebView is
        // attached.
        return webView != null && webView.getScrollY() > 0;
    }

    @Override
    public void onRefresh() {
        // A reload is a full load, so the session resets to a cold boot and stops the spinner when
        // the load finishes.
        webView.reload();
    }
}
