/* Stand-in for the game engine's native BillingManager callbacks (see README): hands them to Game. */
package game;

import com.galrovel.iap.BillingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(BillingManager.class)
public class ShadowBillingManager {

    @Implementation
    protected static void onPricesLoaded(String[] skusArray, String[] pricesArray, int[] priceIntsArray, String currency) {
        Game.record("onPricesLoaded", Arrays.toString(skusArray) + " " + Arrays.toString(pricesArray) + " "
                + Arrays.toString(priceIntsArray) + " " + currency);
    }

    @Implementation
    protected static void verifyValidSignatureNative(String sku, String orderId, String developerPayload, String purchaseToken) {
        Game.record("verifyValidSignatureNative", sku + " " + orderId + " " + developerPayload + " " + purchaseToken);
    }

    @Implementation
    protected static void onPurchaseError(int errorCode) {
        Game.record("onPurchaseError", String.valueOf(errorCode));
    }
}
