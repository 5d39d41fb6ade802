/*
 * Checks what a fresh launch shows, depending on preferences written before launch(). With no
 * preferences, the app shows the start page, registers both page bridges and shows the banner. A
 * saved URL is loaded as the first page, and the removeads flag hides the banner.
 */
package net.zalderix.guessthewordassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class MainActivityStartTest extends AppTest {

    @Test
    public void firstLaunchLoadsStartPageWithBothBridgesAndBanner() {
        launch();
        assertEquals(GAME + "start.html", lastLoaded());
        assertNotNull(shadowOf(webView).getJavascriptInterface("JavaScriptCookieInterface"));
        assertTrue(shadowOf(webView).getJavascriptInterface("AndAud") instanceof AudioInterface);
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // AdView.loadAd gives the banner a solid background, so a non-null background shows that
        // an ad load was requested.
        assertNotNull(banner.getBackground());
    }

    @Test
    public void launchResumesSavedGamePage() {
        // The saved URL is reloaded verbatim, including its query.
        prefs().edit().putString("SAVED_URL", GAME + "level.html?level=2&q=7&lw=5").commit();
        launch();
        assertEquals(GAME + "level.html?level=2&q=7&lw=5", lastLoaded());
    }

    @Test
    public void launchWithAdsRemovedHidesBanner() {
        prefs().edit().putString("removeads", "1").commit();
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
