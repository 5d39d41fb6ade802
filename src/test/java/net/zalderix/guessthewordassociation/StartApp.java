/*
 * Runs the app's first screen without asserting anything. It launches MainActivity fully and
 * prints the first page loaded, which of the two bridge names are registered and under what class,
 * each options menu title, and whether the banner shows. Because nothing is asserted, it only
 * fails when the launch itself throws.
 */
package net.zalderix.guessthewordassociation;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start command: launches MainActivity the way the launcher does, with
 * Robolectric as its host, and prints what it then shows. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView1));
        System.out.println("page loaded: " + webView.getLastLoadedUrl());
        for (String name : new String[] {"JavaScriptCookieInterface", "AndAud"}) {
            Object bridge = webView.getJavascriptInterface(name);
            // A name that was never registered prints "none" instead of a class name.
            System.out.println("bridge " + name + ": " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu item: " + menu.getItem(i).getTitle());
        }
        View banner = activity.findViewById(R.id.adView);
        // The banner counts as showing only when it is visible and has the background that loading
        // an ad gives it; either check alone is not enough.
        boolean shows = banner.getVisibility() == View.VISIBLE && banner.getBackground() != null;
        System.out.println("banner: " + (shows ? "shows" : "hidden"));
    }
}
