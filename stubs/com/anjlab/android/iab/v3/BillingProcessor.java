/*
 * Stand-in for the billing library's processor. Billing needs the store's service on a
 * device and is not rebuilt here: it answers unpaid. There is no store service, it never
 * reports a purchase or an initialization by itself, purchase() starts nothing, it has no
 * price listing, and it owns nothing unless a test's own call adds to listOwnedProducts().
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final List<String> ownedProducts = new ArrayList<String>();

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
    }

    /**
     * Always false here; the library checks the device for the billing service.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIdList) {
        return null;
    }

    public List<String> listOwnedProducts() {
        return ownedProducts;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
