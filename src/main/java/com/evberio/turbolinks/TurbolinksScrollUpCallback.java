package com.evberio.turbolinks;

/**
 * Implemented by a parent view of the WebView to determine if it can scroll up for pull-to-refresh
 */
interface TurbolinksScrollUpCallback {
    /**
     * Return true while the WebView is not at its top, so pull-to-refresh stays off.
     */
    boolean canChildScrollUp();
}
