package net.zalderix.guessthewordassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void savePreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    @Test
    public void firstLaunchLoadsStartPageWithBothBridgesAndBanner() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView1));
        assertEquals("file:///android_asset/game/start.html", webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("JavaScriptCookieInterface"));
        assertTrue(webView.getJavascriptInterface("AndAud") instanceof AudioInterface);
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getBackground());
    }

    @Test
    public void launchResumesSavedGamePage() {
        String saved = "file:///android_asset/game/level.html?level=2&q=7&lw=5";
        savePreference("SAVED_URL", saved);
        MainActivity activity = launch();
        assertEquals(saved, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void launchWithAdsRemovedHidesBanner() {
        savePreference("removeads", "1");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
