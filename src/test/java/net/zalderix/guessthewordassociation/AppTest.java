/*
 * Shared base for the Robolectric tests that drive MainActivity and its WebView. launch() builds
 * the activity and keeps its WebView, so a subclass must call it before any other instance helper,
 * because activity and webView are null until then. open() and follow() hand the WebViewClient the
 * callbacks a real WebView would send, so the activity's page-finished and link-routing logic runs
 * without a browser. answer() and latestDialogMessage() work on the most recent AlertDialog.
 * prefs() gives the default shared preferences that tests seed before acting and inspect
 * afterwards.
 */
package net.zalderix.guessthewordassociation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launches MainActivity as the launcher does and drives its WebView the way the WebView would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String GAME = "file:///android_asset/game/";

    MainActivity activity;
    WebView webView;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void launch() {
        // setup() takes the activity through create, start and resume, so the options menu and the
        // first page load already exist when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A page loads and finishes loading. */
    void open(String page) {
        webView.loadUrl(GAME + page);
        // On a Robolectric WebView, loadUrl only records the URL, so the page-finished callback
        // has to be sent by hand for the activity's per-page logic to run.
        client().onPageFinished(webView, GAME + page);
    }

    /** A link on a page is followed: true when the app takes it over. */
    boolean follow(String page) {
        // A page that contains a scheme, such as an https link, is used as given; any other is
        // resolved against GAME.
        final Uri url = Uri.parse(page.contains(":") ? page : GAME + page);
        // The request reports a main-frame GET with a user gesture and no redirect, which matches
        // a tapped link.
        return client().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Answers the latest dialog and lets the main looper run what the answer posted. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click only posts its work, so the main looper is idled to let the reload, finish or
        // other effect of the answer run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one has been dismissed, so a test can
        // assert that no question was asked.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : null;
    }
}
