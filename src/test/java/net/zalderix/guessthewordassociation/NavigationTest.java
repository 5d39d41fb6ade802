/*
 * Drives MainActivity's navigation: the options menu, the back button, link interception through
 * shouldOverrideUrlLoading, and the bookkeeping done when a page finishes loading. Each test seeds
 * preferences with game state such as points, scrambled letters, saved answers and purchase flags.
 * It then acts through the AppTest helpers and checks the last loaded URL, the preferences, a
 * dialog or a started intent. A bare webView.loadUrl changes the current page without running the
 * page-finished logic, and tests use it where only back handling matters.
 */
package net.zalderix.guessthewordassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;

public class NavigationTest extends AppTest {
    /**
     * A full word page carrying qw and lw; the reset test expects only its points=10 to be
     * replaced by the stored total.
     */
    static final String WORD = "word.html?q=3&level=2&points=10&qw=WINTER&lw=6";

    @Test
    public void menuResetOnFullWordPageReloadsQuestionWithStoredPoints() {
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Reset game level", menu.getItem(0).getTitle().toString());
        prefs().edit().putString("totalPoints", "50").putString("scrambledArray", "3:WNIRETE").commit();
        open(WORD);
        // clickMenuItem takes an item id, and ids 1 and 2 are reset and exit; getItem, by
        // contrast, takes a 0-based position.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("Reset this level? Its letters start over.", latestDialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(prefs().getString("scrambledArray", null));
        // Only the points change, from 10 to the stored 50, and scrambledArray is removed so the
        // letters are scrambled afresh.
        assertEquals(GAME + "word.html?q=3&level=2&points=50&qw=WINTER&lw=6", lastLoaded());
    }

    @Test
    public void menuResetOnOtherWordPageClearsPointsAndReloads() {
        launch();
        prefs().edit().putString("totalPoints", "50").commit();
        open("word.html?q=3&level=2");
        shadowOf(activity).clickMenuItem(1);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(prefs().getString("totalPoints", null));
        // A word page without qw takes the other branch: totalPoints is cleared and the WebView is
        // reloaded in place.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void menuExitFinishesOnYesOnly() {
        launch();
        assertEquals("Exit game", shadowOf(activity).getOptionsMenu().getItem(1).getTitle().toString());
        shadowOf(activity).clickMenuItem(2);
        // Answering No leaves the activity running, so the exit item is clicked again and answered
        // Yes.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(2);
        assertEquals("Exit the game?", latestDialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnStoreOrOtherGamesReturnsToSavedPageElseStart() {
        launch();
        // othergames.html is loaded without onPageFinished, so it is never saved as the resume
        // page; with nothing saved, back falls to start.html.
        webView.loadUrl(GAME + "othergames.html");
        activity.onBackPressed();
        assertEquals(GAME + "start.html", lastLoaded());
        // open() saves levels.html, so back from the store page returns there.
        open("levels.html");
        webView.loadUrl(GAME + "removeAds.html");
        activity.onBackPressed();
        assertEquals(GAME + "levels.html", lastLoaded());
    }

    @Test
    public void backOnGamePagesCallsNavigateElsewhereAsksToExit() {
        launch();
        webView.loadUrl(GAME + "level.html?level=1&q=1&lw=5");
        activity.onBackPressed();
        // On level and word pages, back runs the page's own navigate() function instead of asking
        // to exit.
        assertEquals("javascript:navigate();", lastLoaded());
        webView.loadUrl(GAME + WORD);
        activity.onBackPressed();
        assertEquals("javascript:navigate();", lastLoaded());
        assertNull(latestDialogMessage());
        webView.loadUrl(GAME + "start.html");
        activity.onBackPressed();
        assertEquals("Exit the game?", latestDialogMessage());
    }

    @Test
    public void levelsLinkGetsUnlockOnceLevelsAreBought() {
        prefs().edit().putString("unlocklevels", "1").commit();
        launch();
        follow("levels.html");
        // unlock=1 is joined with "?" when the link has no query and with "&" when it has one,
        // giving levels.html?a=1&unlock=1.
        assertEquals(GAME + "levels.html?unlock=1", lastLoaded());
        follow("levels.html?a=1");
        assertEquals(GAME + "levels.html?a=1&unlock=1", lastLoaded());
    }

    @Test
    public void storeAndOtherGamesBackLinksReturnToSavedPage() {
        launch();
        // Both "do=back" and "back=1" are treated as back links; true means the app took the link
        // over and loaded the saved page itself.
        assertTrue(follow("othergames.html?do=back"));
        assertEquals(GAME + "start.html", lastLoaded());
        prefs().edit().putString("SAVED_URL", GAME + "levels.html").commit();
        assertTrue(follow("removeAds.html?back=1"));
        assertEquals(GAME + "levels.html", lastLoaded());
    }

    @Test
    public void otherGamesIdOpensStorePageUnlessNotNumeric() {
        launch();
        // A non-numeric id is left for the WebView to load and starts no activity.
        assertFalse(follow("othergames.html?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(follow("othergames.html?id=3"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=net.zalderix.guessthemsg", store.getDataString());
    }

    @Test
    public void licenceLinkOpensOutsideTheApp() {
        launch();
        // An external https link is taken over and opened by an ACTION_VIEW intent instead of
        // inside the WebView.
        assertTrue(follow("https://creativecommons.org/licenses/by/4.0/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://creativecommons.org/licenses/by/4.0/", outside.getDataString());
    }

    @Test
    public void levelLinkGetsSavedAnswerUnlessItHasOne() {
        launch();
        // The saved answer is looked up under the question number, so q=4 reads key "4". A link
        // that already has qw passes through, and one without it is taken over and reloaded with
        // &qw=BOOK.
        assertFalse(follow("level.html?level=2&q=4&lw=4"));
        prefs().edit().putString("4", "BOOK").commit();
        assertFalse(follow("level.html?level=2&q=4&lw=4&qw=BOOK"));
        assertTrue(follow("level.html?level=2&q=4&lw=4"));
        assertEquals(GAME + "level.html?level=2&q=4&lw=4&qw=BOOK", lastLoaded());
    }

    @Test
    public void gamePagesAreSavedAsResumePointButNotMenuOrStore() {
        launch();
        open("levels.html");
        open("levels.html?show=menu");
        open("removeAds.html");
        // getUrl keeps levels.html, because neither the show=menu variant nor the store page
        // replaces the resume point.
        assertEquals(GAME + "levels.html", activity.getUrl());
    }

    /** Counts the interstitials shown, and stays loaded. */
    static class CountingInterstitial extends InterstitialAd {
        int shown = 0;

        CountingInterstitial(MainActivity activity) {
            super(activity);
            setAdUnitId("test");
            loadAd(null);
        }

        @Override
        public void show() {
            shown++;
        }
    }

    @Test
    public void answeredLevelViewIsSavedAndEveryFifthShowsOneInterstitial() {
        launch();
        CountingInterstitial ad = new CountingInterstitial(activity);
        // The counting ad must be in place before any level page finishes loading.
        activity.mInterstitialAd = ad;
        prefs().edit().putInt("timesviewed", 5).commit();
        open("level.html?level=1&q=2&lw=3&qw=DOG");
        // The qw answer is stored under the question number "2", and timesviewed goes from 5 to 6
        // with one ad shown.
        assertEquals("DOG", prefs().getString("2", null));
        assertEquals(6, prefs().getInt("timesviewed", 0));
        assertEquals(1, ad.shown);
        prefs().edit().putInt("timesviewed", 5).commit();
        open("level.html?level=1&q=2&lw=3&qw=DOG");
        // Reopening the identical level URL shows no further ad, even with the count set back to
        // 5.
        assertEquals(1, ad.shown);
        open("level.html?level=10&q=9&lw=3");
        assertEquals(2, ad.shown);
        activity.onProductPurchased("remove_ads", null);
        open("level.html?level=15&q=9&lw=3");
        // After remove_ads is bought, a later level page shows no interstitial.
        assertEquals(2, ad.shown);
    }

    @Test
    public void boughtCoinsAreHandedOnceToAGamePage() {
        prefs().edit().putString("freeCoins", "1").commit();
        launch();
        open("start.html");
        assertEquals(GAME + "start.html", lastLoaded());
        open("levels.html");
        // start.html does not receive the bought coins; the first levels page gets addBonus(1000,
        // 3) and the next one loads normally.
        assertEquals("javascript:addBonus(1000, 3);", lastLoaded());
        open("levels.html");
        assertEquals(GAME + "levels.html", lastLoaded());
    }
}
