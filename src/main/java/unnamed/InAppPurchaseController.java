/*
 * Wraps an in-app billing processor for one activity and tracks whether the single ad-free product
 * is owned. Construction creates the processor with a key from unscrambleKey and registers this
 * object as its handler. The library then calls onBillingInitialized, which marks billing ready,
 * checks stored purchase details for the ad-free product, and only then notifies the
 * BillingListener. A purchase reported through onProductPurchased sets the same flag and shows a
 * confirmation dialog. isAdFree reads that flag, which stays false until one of those two
 * callbacks sets it, and the host activity forwards its results through handleActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.valbelio.app.R;

public final class InAppPurchaseController implements BillingProcessor.IBillingHandler {
    private static String logTag = "InAppPurchaseController";

    /**
     * Used as the context for the processor and the dialog, and kept for the controller's
     * lifetime.
     */
    private Activity activity;
    private BillingListener listener;

    private BillingProcessor billing;
    /**
     * Set once the processor reports it has initialized.
     */
    private boolean billingReady;
    /**
     * Only ever moves from false to true in this class; nothing resets it.
     */
    private boolean adFree = false;

    /**
     * Compared against the product id in the purchase callback and used as the lookup key at
     * initialization.
     */
    private static String adFreeProductId = "bedr_adfree";

    public InAppPurchaseController(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Activity and listener are assigned before this line because the processor receives this
        // object as its handler and may call back into it.
        this.billing = new BillingProcessor(this.activity, this.unscrambleKey(), this);
    }

    /**
     * Builds three strings in turn and joins them into the key handed to the processor. Each loop
     * visits every position once and replaces the character at index i with a value mixed from i,
     * fixed constants and 16-bit rotations. The string's length is unchanged.
     */
    private String unscrambleKey() {
        String k1 = "";
        for (int i = 0; i < 128; i = (i + 1)) {
            int c = k1.charAt(i);
            c = c + 1;
            c = c ^ 0xffff;
            c = c + i;
            c = c ^ i;
            c = c + 0xFEC2;
            c = c ^ i;
            c = c - i;
            c = c ^ i;
            k1 = k1.substring(0, i) + (char)((((c << 4) | ((c & 0xffff) >> 12)) & 0xFFFF) - i) + k1.substring(i + 1);
        }

        // Same in-place rewrite as above, but with its own sequence of steps, each rotation masked
        // back to 16 bits.
        String k2 = "";
        for (int i = 0; i < 128; i = (i + 1)) {
            int c = k2.charAt(i);
            c = c + i;
            c = c ^ 0xe1b5;
            c = c + 0xC654;
            c = c ^ 0x97A6;
            c = c - i;
            c = c << 9 | ((c & 0xffff) >> 7);
            c = c & 0xFFFF;
            c = c + 0x8FB7;
            c = c ^ i;
            c = c - 0x6A41;
            c = c << 10 | ((c & 0xffff) >> 6);
            c = c & 0xFFFF;
            c = c - i;
            c = c - 1;
            c = c + i;
            c = c - 0xF4B3;
            c = c << 7 | ((c & 0xffff) >> 9);
            c = c & 0xFFFF;
            c = c ^ 0xffff;
            c = c - i;
            c = c ^ i;
            c = c ^ 0xffff;
            c = c ^ 0xd73b;
            c = c + 0x001;
            c = c ^ 0x2914;
            c = c - 1;
            c = c ^ i;
            c = c - 0x4064;
            c = c ^ i;
            c = c + 0x001;
            c = c - i;
            c = c - 1;
            c = c ^ i;
            c = c - i;
            c = c - 0x67EF;
            c = c ^ 0xffff;
            c = c - 1;
            c = c + i;
            c = c + 1;
            c = c << 2 | ((c & 0xffff) >> 14);
            c = c & 0xFFFF;
            c = c + 1;
            c = c ^ i;
            c = c - 1;
            c = c ^ 0x7995;
            c = c - 0x6148;
            c = c - i;
            c = c + 1;
            c = c ^ 0xffff;
            k2 = k2.substring(0, i) + (char)(c & 0xFFFF) + k2.substring(i + 1);
        }

        // Runs over 136 positions instead of 128, so this third part is the longest.
        String k3 = "";
        for (int i = 0; i < 136; i = (i + 1)) {
            int c = k3.charAt(i);
            c = c ^ i;
            c = c ^ 0x3fb7;
            c = c ^ i;
            c = c ^ 0xa411;
            c = c + i;
            c = c - 0xDD4A;
            c = c ^ 0xffff;
            c = c + 0xCC34;
            c = c << 3 | ((c & 0xffff) >> 13);
            c = c & 0xFFFF;
            c = c ^ i;
            c = c - 0x6F23;
            c = c ^ 0xcc4d;
            c = c - i;
            c = c ^ i;
            c = c << 13 | ((c & 0xffff) >> 3);
            c = c & 0xFFFF;
            c = c - 0xD8C3;
            c = c << 4 | ((c & 0xffff) >> 12);
            c = c & 0xFFFF;
            c = c + i;
            c = c ^ i;
            c = c ^ 0xffff;
            c = c + i;
            c = c - 0xF9F6;
            c = c ^ 0x909b;
            c = c + i;
            c = c << 8 | ((c & 0xffff) >> 8);
            c = c & 0xFFFF;
            c = c - 0x8B65;
            c = c << 8 | ((c & 0xffff) >> 8);
            c = c & 0xFFFF;
            c = c ^ 0xf7d0;
            c = c ^ i;
            c = c ^ 0x352d;
            c = c - 0x2DC9;
            c = c ^ 0x4d95;
            c = c - i;
            c = c ^ 0xf6e8;
            c = c ^ i;
            c = c + 0x9555;
            c = c ^ i;
            c = c << 7 | ((c & 0xffff) >> 9);
            c = c & 0xFFFF;
            c = c + i;
            c = c - 0x91DF;
            c = c ^ i;
            c = c - 0xF783;
            k3 = k3.substring(0, i) + (char)(c & 0xFFFF) + k3.substring(i + 1);
        }
        // Order matters: the parts are joined as first, second, third.
        return k1+k2+k3;
    }

    /**
     * Passes the result straight to the processor and returns its answer unchanged, so the
     * activity can tell whether the result was consumed.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.billing.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.i(logTag, "onProductPurchased() productId: " + productId);
        // Purchases of any other product are only logged and leave the flag unchanged.
        if (productId.equals(adFreeProductId)) {
            this.adFree = true;

            new MaterialDialog.Builder(this.activity)
                    .title(R.string.inAppPurchaseController_purchased_title)
                    .content(R.string.inAppPurchaseController_purchased_text)
                    .positiveText(R.string.general_close)
                    .show();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(logTag, "onPurchaseHistoryRestored()");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors are only logged. They neither clear billingReady nor change adFree.
        Log.d(logTag, "onBillingError() errorCode: " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        Log.d(logTag, "onBillingInitialized()");
        this.billingReady = true;
        // A non-null result counts as ownership. This is how the flag comes back each time a new
        // controller initializes.
        if (this.billing.getPurchaseTransactionDetails(adFreeProductId) != null) {
            this.adFree = true;
        }

        // Called after adFree is updated, so a listener that calls isAdFree here sees the current
        // state.
        this.listener.onBillingReady();
    }

    public boolean isAdFree() {
        return adFree;
    }
}
