/*
 * Robolectric tests that drive MainActivity through its connectivity receiver and its WebView
 * clients, standing in for both the system and the WebView. Each test calls start first: it sets
 * the shadow network state and posts a sticky connectivity broadcast before building the activity,
 * so the receiver sees that state as soon as it registers. Later changes go through
 * networkChanges, which sends an ordinary broadcast and idles the main looper so the receiver has
 * run before anything is asserted. Page events are fed to whichever WebViewClient is installed at
 * that moment, and the tests then check the views, the popup reason, the toasts and the started
 * intents.
 */
package dicta.nakdan;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Connectivity comes as broadcasts; page events go through the app's clients, as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load first. The tests finish and fail pages against it
     * to stand for the app's own host.
     */
    private static final String HOME = "https://nakdanlive.dicta.org.il/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start. Every helper except setNetwork reads these two fields, so start must run first
     * in each test.
     */
    private MainActivity activity;
    private WebView webView;

    private void start(boolean online) {
        setNetwork(online);
        // Sent as sticky so the receiver gets it when it registers during setup. A plain broadcast
        // sent before that point would reach no receiver.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    private void setNetwork(boolean active) {
        // This only changes what ConnectivityManager reports. It broadcasts nothing, so the
        // activity notices only on its next check or broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(active);
    }

    private void networkChanges(boolean online) {
        setNetwork(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        // Read again on each call, because a reload installs a new client (see the reload test).
        return shadowOf(webView).getWebViewClient();
    }

    private void pageFinished(String url) {
        client().onPageFinished(webView, url);
    }

    private void loadError(String url, final String description) {
        // Every method of this proxy returns the parsed Uri, which is what getUrl needs. A method
        // with any other return type would fail with a ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The error code is always ERROR_HOST_LOOKUP. Only the description varies, and it is what
        // the popup shows as its reason.
        client().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        });
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String reason() {
        return ((TextView) activity.findViewById(R.id.no_internet_reason)).getText().toString();
    }

    @Test
    public void homePageLoadsWithItsSettingsAndShowsWhenFinished() {
        start(true);
        // The loading view stays up from setup until the first page finishes.
        assertEquals(VISIBLE, visibility(R.id.appLoading));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getDatabaseEnabled() && settings.getBuiltInZoomControls());
        assertEquals(app.getDir("databases", Context.MODE_PRIVATE).getPath(), settings.getDatabasePath());
        assertTrue(shadowOf(webView).wasClearCacheCalled() && shadowOf(webView).wasClearHistoryCalled());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        // Progress events reach the horizontal bar through the chrome client. This sets 40 and
        // expects 40 back.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressbarhorizontal)).getProgress());

        // Finishing the home page swaps the loading view for the web layout and leaves the popup
        // hidden.
        pageFinished(HOME);
        assertEquals(GONE, visibility(R.id.appLoading));
        assertEquals(GONE, visibility(R.id.no_internet_popup));
        assertEquals(VISIBLE, visibility(R.id.webViewLayout));
    }

    @Test
    public void offlineShowsThePopupWithItsReasonAndToastsButOnTheFirstCall() {
        start(false);
        assertEquals(VISIBLE, visibility(R.id.no_internet_popup));
        assertEquals("No active network", reason());
        assertEquals(GONE, visibility(R.id.webViewLayout));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // onResume and the sticky broadcast each show the popup: the screen's first call does not toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // Coming back online starts the home load that was skipped while offline.
        networkChanges(true);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        pageFinished(HOME);
        // Losing the network after a page has loaded hides the layout and adds a second,
        // connection-lost toast.
        networkChanges(false);
        assertEquals(GONE, visibility(R.id.webViewLayout));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.connection_lost_retrying), ShadowToast.getTextOfLatestToast());

        networkChanges(true);
        assertEquals(GONE, visibility(R.id.no_internet_popup));
        assertEquals(VISIBLE, visibility(R.id.webViewLayout));
    }

    @Test
    public void reloadShowsTheSpinnerForTwoSecondsAndKeepsThePopupWhileOffline() {
        start(false);
        activity.findViewById(R.id.reload_popup_button).performClick();
        assertEquals(VISIBLE, visibility(R.id.progressBar));
        // Advances the paused clock by exactly two seconds, after which the spinner is gone. The
        // popup stays because the network is still off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(GONE, visibility(R.id.progressBar));
        assertEquals(VISIBLE, visibility(R.id.no_internet_popup));
    }

    @Test
    public void loadErrorFromDictaShowsItsDescriptionUntilReloadSucceeds() {
        start(true);
        WebViewClient first = client();
        loadError(HOME, "net::ERR_NAME_NOT_RESOLVED");
        // The error itself does not restart the load: that would fail again, and again.
        assertSame(first, client());
        // The popup appears only on the finished event that follows the error, and it carries the
        // error's description.
        pageFinished(HOME);
        assertEquals(VISIBLE, visibility(R.id.no_internet_popup));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", reason());

        // Reload installs a fresh client, but the popup stays until that new load finishes.
        activity.findViewById(R.id.reload_popup_button).performClick();
        assertNotSame(first, client());
        assertEquals(VISIBLE, visibility(R.id.no_internet_popup));
        pageFinished(HOME);
        assertEquals(GONE, visibility(R.id.no_internet_popup));
    }

    @Test
    public void loadErrorFromAnotherHostChangesNothingAndOfflineGivesNoNetworkReason() {
        start(true);
        pageFinished(HOME);
        WebViewClient loaded = client();
        // A failed subresource on another host leaves both the client and the popup untouched.
        loadError("https://fonts.example.com/a.css", "net::ERR_FAILED");
        pageFinished(HOME);
        assertSame(loaded, client());
        assertEquals(GONE, visibility(R.id.no_internet_popup));

        // The network is switched off with no broadcast. The reason shown for the home-host error
        // then comes from the network state rather than from the error description.
        setNetwork(false);
        loadError(HOME, "net::ERR_INTERNET_DISCONNECTED");
        assertEquals(VISIBLE, visibility(R.id.no_internet_popup));
        assertEquals("No active network", reason());
    }

    @Test
    public void nonHttpsLinkGoesToAnOutsideAppOrToastsWhenNoneTakesIt() {
        start(true);
        pageFinished(HOME);
        // An https link returns false, so the WebView loads it itself. A non-https link returns
        // true and is handed to an outside app with ACTION_VIEW.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://dicta.org.il/about"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:info@dicta.org.il"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mailto:info@dicta.org.il"), started.getData());

        // With activity checks on, a started intent that no activity resolves fails. The screen
        // then shows the app_not_installed toast, starts nothing, and keeps its layout.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, "whatsapp://send?text=x"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(VISIBLE, visibility(R.id.webViewLayout));
        assertEquals(app.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsBackInTheHistoryThenClosesTheScreen() {
        start(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the history can go back, back calls goBack once and the screen stays open. Once it
        // cannot, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultPageStaysUpOfflineWithNoPopup() {
        start(true);
        pageFinished(HOME);
        // The WebView follows an https link itself, with no broadcast of its own.
        webView.loadUrl(HOME + "?result=true");
        pageFinished(HOME + "?result=true");
        // A page with the result query stays on screen offline with no popup.
        networkChanges(false);
        assertEquals(GONE, visibility(R.id.no_internet_popup));
        assertEquals(VISIBLE, visibility(R.id.webViewLayout));
    }
}
