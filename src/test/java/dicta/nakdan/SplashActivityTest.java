/*
 * A single test launches the app as the launcher would and follows it to MainActivity. It builds
 * whatever activity class the package's launch intent names and expects it to be SplashActivity,
 * with slide_in and slide_out queued as its transition and the activity already finishing. It then
 * builds MainActivity from the intent the splash started and checks that the home URL is
 * requested, with the loading view shown and no popup.
 */
package dicta.nakdan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as Android does: the launcher activity of the manifest, then what it starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchSlidesToMainActivityWhichLoadsTheHomePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android sends the current connectivity as a sticky broadcast when a receiver registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The package name must match the installed one. With no launch intent, the next line
        // would throw a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("dicta.nakdan");
        // The class comes from the intent's component, so the test follows the manifest rather
        // than naming the splash class itself.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        assertTrue(splash instanceof SplashActivity);
        assertEquals(R.anim.slide_in, shadowSplash.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out, shadowSplash.getPendingTransitionExitAnimationResourceId());
        assertTrue(splash.isFinishing());

        Intent started = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is passed on unchanged, so MainActivity receives whatever the splash
        // put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://nakdanlive.dicta.org.il/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.appLoading).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_internet_popup).getVisibility());
    }
}
