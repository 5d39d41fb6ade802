/*
 * Exercises the purchase side of MainActivity. Billing callbacks are called directly on the
 * activity, and the JavaScriptCookieInterface bridge is called by reflection from a separate
 * thread, as a page would call it. StoreBilling replaces activity.bp to record purchase requests
 * and to supply a price listing. Effects are checked in preferences, the banner, the WebView's
 * layout and last URL, started intents and dialogs.
 */
package net.zalderix.guessthewordassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class StoreTest extends AppTest {

    /** Calls a method of the page bridge the way a page does: on a thread of the WebView's own. */
    Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("JavaScriptCookieInterface");
        // The first public method with a matching name is used, whatever its parameter types, so
        // overloads are not told apart.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // The call runs on a new thread, not the main one, so bridge code that touches
                // views has to post its work to the main looper.
                FutureTask<Object> call = new FutureTask<Object>(() -> method.invoke(bridge, args));
                new Thread(call).start();
                // get waits for the call to return and rethrows any exception it raised, wrapped
                // in an ExecutionException.
                Object result = call.get();
                // Idling the main looper afterwards lets posted work such as dialogs and page
                // loads happen before the test checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Records what the app asks the billing library to buy, and lists the store's prices. */
    class StoreBilling extends BillingProcessor {
        final List<String> asked = new ArrayList<String>();

        StoreBilling() {
            super(activity, null, null, activity);
        }

        @Override
        public boolean purchase(android.app.Activity activity, String productId) {
            asked.add(productId);
            // Records the product and reports success without starting any purchase flow.
            return true;
        }

        @Override
        public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIdList) {
            // The listing comes back in coins, ads, levels order, yet the test expects "$1|$2|$3",
            // so prices are matched by productId: remove_ads $1, unlock_all_levels $2, coins_1000
            // $3.
            return Arrays.asList(new SkuDetails("coins_1000", "$3"), new SkuDetails("remove_ads", "$1"),
                    new SkuDetails("unlock_all_levels", "$2"));
        }
    }

    @Test
    public void buyingRemoveAdsHidesBannerStretchesPageAndReloadsSavedPage() {
        launch();
        open("levels.html");
        activity.onProductPurchased("remove_ads", null);
        assertEquals("1", prefs().getString("removeads", null));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // With the banner gone, the WebView's height is MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertEquals(GAME + "levels.html", lastLoaded());
    }

    @Test
    public void buyingUnlockReloadsSavedLevelsPageWithUnlock() {
        launch();
        open("levels.html?a=1");
        activity.onProductPurchased("unlock_all_levels", null);
        assertEquals("1", prefs().getString("unlocklevels", null));
        // The unlock is appended to the saved page's existing query.
        assertEquals(GAME + "levels.html?a=1&unlock=1", lastLoaded());
    }

    @Test
    public void buyingCoinsHandsThemToTheNextGamePage() {
        launch();
        activity.onProductPurchased("coins_1000", null);
        // The coins purchase only sets isFilledUp; the coins arrive as addBonus on the next game
        // page.
        assertEquals("1", prefs().getString("isFilledUp", null));
        open("levels.html");
        assertEquals("javascript:addBonus(1000, 3);", lastLoaded());
    }

    @Test
    public void restoringAppliesEachOwnedProductAndCoinsAfterTheRestoredLoads() {
        launch();
        // listOwnedProducts returns the live list, so adding to it makes these products owned.
        activity.bp.listOwnedProducts().addAll(Arrays.asList("remove_ads", "unlock_all_levels", "coins_1000"));
        activity.onPurchaseHistoryRestored();
        assertEquals("1", prefs().getString("removeads", null));
        assertEquals("1", prefs().getString("unlocklevels", null));
        open("levels.html");
        open("level.html?level=1&q=1&lw=5");
        // Neither the first levels page nor the level page after it receives the restored coins.
        assertEquals(GAME + "level.html?level=1&q=1&lw=5", lastLoaded());
        open("levels.html");
        // The next levels page does, with 4 as the second argument, where a fresh purchase gives
        // 3.
        assertEquals("javascript:addBonus(1000, 4);", lastLoaded());
        activity.onPurchaseHistoryRestored();
        open("removeAds.html");
        open("levels.html");
        // A second restore grants the coins again; removeAds.html does not take them, but the
        // following levels page does.
        assertEquals("javascript:addBonus(1000, 4);", lastLoaded());
    }

    @Test
    public void storeStatusFollowsBillingAndPricesMatchTheirProducts() throws Exception {
        launch();
        // The default billing processor is never initialized, so the store reports "no".
        assertEquals("no", bridge("getStoreStatus"));
        activity.bp = new StoreBilling();
        // Until onBillingInitialized runs, every product is priced at the fallback $0.99, even
        // though StoreBilling has a listing.
        assertEquals("$0.99|$0.99|$0.99", bridge("getPriceOf"));
        activity.onBillingInitialized();
        assertEquals("yes", bridge("getStoreStatus"));
        assertEquals("$1|$2|$3", bridge("getPriceOf"));
        // Any billing error turns the status back to "no".
        activity.onBillingError(3, null);
        assertEquals("no", bridge("getStoreStatus"));
    }

    @Test
    public void purchaseAsksBillingUnlessOwnedThenSaysSo() throws Exception {
        launch();
        StoreBilling billing = new StoreBilling();
        activity.bp = billing;
        // "yes" means ads are still shown.
        assertEquals("yes", bridge("getAdStatus"));
        bridge("doPurchase", 1);
        bridge("doPurchase", 2);
        bridge("doPurchase", 3);
        // doPurchase codes 1, 2 and 3 map to remove_ads, unlock_all_levels and coins_1000.
        assertEquals(Arrays.asList("remove_ads", "unlock_all_levels", "coins_1000"), billing.asked);
        activity.onProductPurchased("remove_ads", null);
        assertEquals("no", bridge("getAdStatus"));
        bridge("doPurchase", 1);
        // An owned product is not asked for again; the page gets the already-purchased dialog
        // instead.
        assertEquals(3, billing.asked.size());
        assertEquals("Remove ads has already been purchased. Please make a different purchase or go back.",
                latestDialogMessage());
    }

    @Test
    public void filledUpGrantsBoughtCoinsAgainAsRestoreOnlyAfterPurchase() throws Exception {
        launch();
        // Before any purchase, isFilledUp grants nothing, and levels.html loads normally.
        bridge("isFilledUp");
        open("levels.html");
        assertEquals(GAME + "levels.html", lastLoaded());
        activity.onProductPurchased("coins_1000", null);
        open("levels.html");
        // clearCoinsGive writes "0" to freeCoins.
        bridge("clearCoinsGive");
        assertEquals("0", prefs().getString("freeCoins", null));
        bridge("isFilledUp");
        open("levels.html");
        // After a purchase, isFilledUp grants the coins again, with 4 as the second argument.
        assertEquals("javascript:addBonus(1000, 4);", lastLoaded());
    }

    @Test
    public void pagesKeepTheirValuesButNotPurchaseFlags() throws Exception {
        launch();
        bridge("setCookie", "totalPoints", "40");
        assertEquals("40", bridge("getCookie", "totalPoints"));
        bridge("deleteCookie", "totalPoints");
        assertNull(bridge("getCookie", "totalPoints"));
        bridge("setCookie", "removeads", "1");
        // A page cannot set the removeads purchase flag through setCookie.
        assertNull(prefs().getString("removeads", null));
        activity.onProductPurchased("unlock_all_levels", null);
        bridge("deleteCookie", "unlocklevels");
        // Nor can it delete a purchase flag: unlocklevels survives deleteCookie.
        assertEquals("1", bridge("getCookie", "unlocklevels"));
    }

    @Test
    public void pagesAskToResetTheLevelAndToExit() throws Exception {
        launch();
        // doProcess 2 asks to reset the level and 3 asks to exit.
        bridge("doProcess", 2);
        assertEquals("Reset this level? Its letters start over.", latestDialogMessage());
        // The reset dialog is dismissed with No, so the exit dialog becomes the latest.
        answer(AlertDialog.BUTTON_NEGATIVE);
        bridge("doProcess", 3);
        assertEquals("Exit the game?", latestDialogMessage());
    }

    @Test
    public void otherGameOpensItsStorePageOrWebStoreAndOtherIdsNothing() {
        launch();
        follow("othergames.html?id=1");
        assertEquals("market://details?id=net.zalderix.guessthepuzzle_wordjumble",
                shadowOf(activity).getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=net.zalderix.woodenhexapuzzle";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the web store URL only, and checkActivities(true) makes
        // startActivity throw for any intent that nothing resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        follow("othergames.html?id=7");
        // For id 7 the started intent is the web store page, which is the one registered as
        // resolvable.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        follow("othergames.html?id=8");
        // Id 8 starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
