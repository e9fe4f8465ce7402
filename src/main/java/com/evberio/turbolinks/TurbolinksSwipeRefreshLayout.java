/*
 * Swipe-to-refresh layout that lets a supplied callback decide whether the child can still scroll
 * up, which decides when the pull gesture may start a refresh.
 */
package com.evberio.turbolinks;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout with a callback to determine if a child view can scroll vertically
 */
class TurbolinksSwipeRefreshLayout extends SwipeRefreshLayout {
    private TurbolinksScrollUpCallback callback;

    TurbolinksSwipeRefreshLayout(Context context) {
        super(context);
    }

    TurbolinksSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // With no callback set it falls back to the layout's own check, so setCallback is
        // optional.
        return callback != null ? callback.canChildScrollUp() : super.canChildScrollUp();
    }

    void setCallback(TurbolinksScrollUpCallback callback) {
        this.callback = callback;
    }
}
