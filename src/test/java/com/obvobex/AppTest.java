/*
 * Robolectric tests that run the app's screens around a fresh shared session. They check which
 * activity intents start, which Turbolinks script was evaluated last and which URL was loaded
 * last. start() must run before any test uses page, because start() is where page is fetched. The
 * helpers propose links the way the bridge would, and they consume started intents one at a time
 * in order.
 */
package com.obvobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.evberio.turbolinks.TurbolinksSession;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Base site URL the screens are expected to load; the tests append route paths to it.
     */
    static final String HOME = "https://app-12954.salonbook.example";
    WebView wv;
    TurbolinksSession page;

    @Before
    public void newSession() throws Exception {
        // Clears the session singleton through reflection, so each test gets a new WebView with no
        // adapter, view or readiness left from an earlier test.
        Field f = TurbolinksSession.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
        wv = TurbolinksSession.getDefault(RuntimeEnvironment.getApplication()).getWebView();
        // Makes later loadUrl calls run the session's page-start and page-finish callbacks, so the
        // bridge script is evaluated as it would be on a device.
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
    }

    // The page loads and the bridge script reports Turbolinks on it
    ActivityController<MainActivity> start() {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("Turbolinks.controller.adapter="));
        // The session registered itself as the interface, so this is the same object; calling
        // turbolinksIsReady(true) on it lets later visits go through Turbolinks.
        page = (TurbolinksSession) shadowOf(wv).getJavascriptInterface("TurbolinksNative");
        page.turbolinksIsReady(true);
        return a;
    }

    void propose(Object path) {
        // Always proposes "advance". The path is an Object so that entries of the route table can
        // be passed in unchanged.
        page.visitProposedToLocationWithAction(HOME + path, "advance");
    }

    Intent next() {
        // Removes and returns the oldest started intent that has not been read yet, or null when
        // none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void assertOpens(Class<?> c, String url) {
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // An expected url of null means the intent must carry no URL extra.
        assertEquals(url, i.getStringExtra(SectionActivity.INTENT_URL));
    }

    void assertTurbolinksVisit(String url, String action) {
        // Must match the string built by the session's visit() exactly, including the quoting done
        // by JSONObject.quote.
        assertEquals("Turbolinks.controller.startVisitToLocationWithAction(Turbolinks.Location.wrap(" + JSONObject.quote(url) + "),'" + action + "');",
                shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void startShowsSiteHome() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertFalse(a.getSupportActionBar().isShowing());
        // WebView, then refresh layout, then the screen's TurbolinksView: the WebView must sit two
        // levels below the screen's container.
        assertSame(a.turbolinksView, wv.getParent().getParent());
        assertEquals("Salonbook Android", wv.getSettings().getUserAgentString());
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void proposedLinksOpenTheirScreens() {
        start();
        // Each path must start exactly one screen of the listed class, carrying the full URL.
        Object[][] routes = {{"/appointments", HistoryActivity.class}, {"/users/sign_in", LoginActivity.class},
                {"/users/edit", SettingsActivity.class}, {"/services/1", MainActivity.class}};
        for (Object[] r : routes) {
            propose(r[0]);
            assertOpens((Class<?>) r[1], HOME + r[0]);
        }
        // The "/app-booked-in" prefix is expected to open the booked screen with the prefix
        // stripped, then a main screen with no URL.
        propose("/app-booked-in/appointments/7");
        assertOpens(BookedActivity.class, HOME + "/appointments/7");
        assertOpens(MainActivity.class, null);
        propose("/app-retro-pay/appointments");
        assertOpens(HistoryActivity.class, HOME + "/appointments");
        assertOpens(MainActivity.class, null);
        propose("/app-signed-in/appointments");
        assertOpens(HistoryActivity.class, HOME + "/appointments");
        propose("/app-signed-in"); // the cleared main screen goes home: no second one
        for (int i = 0; i < 5; i++) assertOpens(MainActivity.class, null);
        propose("/");
        assertOpens(MainActivity.class, null);
        // "/" is expected to stay on the main screen and visit through Turbolinks, leaving no
        // further intent.
        assertTurbolinksVisit(HOME + "/", "advance");
        assertNull(next());
    }

    @Test
    public void routedScreenVisitsThroughTurbolinks() {
        start();
        propose("/appointments");
        // The new screen takes over the shared WebView, and readiness carries over on the session,
        // so the visit uses Turbolinks and nothing is loaded.
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, next()).setup().get();
        assertSame(h.turbolinksView, wv.getParent().getParent());
        assertTurbolinksVisit(HOME + "/appointments", "advance");
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        page.turbolinksIsReady(false); // a page without Turbolinks
        propose("/");
        // With readiness false, visit() falls back to loadUrl.
        assertEquals(HOME + "/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void failedVisitGoesHomeOrToSignIn() {
        start();
        // Expected results: a 404 visits home, and a 401 visits the sign-in page.
        page.visitRequestFailedWithStatusCode(404);
        assertTurbolinksVisit(HOME + "/", "advance");
        page.visitRequestFailedWithStatusCode(401);
        assertTurbolinksVisit(HOME + "/users/sign_in", "advance");
    }

    @Test
    public void loadErrorOfColdBootLoadsHome() {
        Robolectric.setupActivity(MainActivity.class);
        // Calls the client's error callback directly; the expected result is a cold load of home
        // with a trailing slash.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, 404, "Not Found", HOME);
        assertEquals(HOME + "/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensItsPath() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("salonbook://other.example/appointments"))).setup();
        assertNull(next()); // a host outside the site's domain is not taken
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("salonbook://app-12954.salonbook.example/appointments"))).setup();
        assertOpens(HistoryActivity.class, HOME + "/appointments");
        // The intent after the history screen must both start a new task and clear the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next().getFlags());
        // The deep link's path is not loaded in the WebView, which stays on home.
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void searchForgetsSiteAndBootsCold() {
        MainActivity a = start().get();
        a.getSupportActionBar().show();
        assertTrue(a.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0));
        assertFalse(a.getSupportActionBar().isShowing());
        // After a search, the stored DOMAIN setting is expected to be empty and the last load to
        // be "/" alone.
        assertEquals("", a.settings.getString("DOMAIN", null));
        assertEquals("/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void restartRestoresSnapshot() {
        ActivityController<MainActivity> c = start();
        propose("/appointments");
        Robolectric.buildActivity(HistoryActivity.class, next()).setup();
        // Restarting the main screen must take back the WebView and visit home once with
        // "restore"; the next proposal is back to "advance" because visit() clears the flag.
        c.pause().stop().restart();
        assertSame(c.get().turbolinksView, wv.getParent().getParent());
        assertTurbolinksVisit(HOME, "restore");
        propose("/");
        assertTurbolinksVisit(HOME + "/", "advance");
    }

    @Test
    public void newSiteBootsColdWithBar() {
        MainActivity a = start().get();
        // The "/app-new-site/" prefix followed by a host is expected to cold-boot that host over
        // https and show the action bar.
        propose("/app-new-site/glow.example");
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals("https://glow.example/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void pullDownAtTopReloads() {
        MainActivity a = start().get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) a.turbolinksView.getChildAt(0);
        wv.scrollTo(0, 50);
        // At scrollY 50 the layout must let the page scroll instead of refreshing.
        assertTrue(refresh.canChildScrollUp());
        wv.scrollTo(0, 0);
        // Each row is a touch action and its y: a downward drag at x 100 from the top of the page
        // to y 600.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        assertTrue(refresh.isRefreshing());
        a.turbolinksView.onRefresh(); // what the layout calls once its spinner is in place
        // onRefresh must reload the WebView exactly once.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // A finished load must stop the spinner through the session's client.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void geolocationIsGranted() {
        Robolectric.setupActivity(MainActivity.class);
        boolean[] granted = {false};
        // The callback records the allow flag that the app passes.
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (o, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    AlertDialog book() {
        Robolectric.buildActivity(BookedActivity.class, new Intent().putExtra(SectionActivity.INTENT_URL, HOME)).setup();
        // Returns the most recent dialog shown so far, or null if no dialog has been shown in this
        // test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs queued main-looper work so the button's effects, such as preference writes and
        // started activities, are done before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookingAfterThreeLaunchesAsksForRating() {
        // Together with start(), three main-screen setups bring the launch count to the prompt
        // threshold.
        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupActivity(MainActivity.class);
        start();
        propose("/app-booked-in/appointments/7");
        Robolectric.buildActivity(BookedActivity.class, next()).setup();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(rate, AlertDialog.BUTTON_POSITIVE);
        // The market URI is built from the test app's package name.
        assertEquals("market://details?id=com.obvobex", next().getDataString());
        // "Rate" set the never-again flag, so the next booking shows no new dialog and the latest
        // dialog is still the same one.
        assertSame(rate, book());
    }

    @Test
    public void ratingWaitsForThirdLaunchAndHeedsLaterAndNoThanks() {
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        // Two launches are below the threshold, so no dialog has been shown.
        assertNull(book());
        AppRater.app_launched(RuntimeEnvironment.getApplication());
        AlertDialog later = book();
        click(later, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog again = book();
        // "Later" leaves the flag unset, so the next booking shows a new dialog.
        assertNotSame(later, again);
        click(again, AlertDialog.BUTTON_NEGATIVE);
        // "No, thanks" sets the flag, so no new dialog follows.
        assertSame(again, book());
    }
}
