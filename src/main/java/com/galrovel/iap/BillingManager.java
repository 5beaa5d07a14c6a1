/*
 * Wraps the Play Billing client for one activity. The constructor connects, then loads owned
 * purchases and the prices of a fixed list of in-app products. Results go out either to a
 * BillingUpdatesListener or to static native callbacks. Requests that need the service go through
 * executeServiceRequest, which runs them at once when connected and reconnects first when not.
 * Purchases from queries and from the purchase flow all land in onPurchasesUpdated, which sends
 * purchased items to native verification and collects every purchase in mPurchases. Consumption is
 * started separately by consumeAsync and reported through onConsumeFinished.
 */
package com.galrovel.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;

    /**
     * Parallel arrays filled by querySkus: index i of the formatted price, the sku and the
     * hundredths array all describe the same product. Each response replaces all three; nothing is
     * merged.
     */
    private String[] mSkuPricesArray;
    private int[] mPricesArray;
    private String[] mSkusArray;

    /**
     * Details from the last successful sku query. It stays null until one arrives, and
     * initiatePurchaseFlow searches it.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Shared with the listener: onPurchasesUpdated passes this very list, so its contents keep
     * changing after delivery. It is cleared only when an in-app purchase query succeeds.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Tokens already handed to consumeAsync. The set is created lazily and never emptied, so each
     * token is consumed at most once per manager.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Set true on a successful setup and false on disconnect. executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    /**
     * Holds the last setup response code, or -1 until the first setup answer arrives.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * then connects. The setup callback, the purchase query and the sku query run only if this
     * first connection returns OK.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
                                     .setListener(this).build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run()
            {
                if(mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                // queryPurchases calls the client directly, so it must run here, where the
                // connection is known to be up. querySkus goes through executeServiceRequest
                // instead.
                queryPurchases();
                querySkus();
            }
        });

    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Also called by queryPurchases with query results. Each purchase here is added to
        // mPurchases, so the listener sees the whole accumulated list, not just this batch. Any
        // code other than OK or a user cancel goes to the native onPurchaseError.
        int responseCode = result.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onPurchasesUpdated got OK code. num purchases: " + purchases.size());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            if(mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            onPurchaseError(responseCode);
        }
    }

    public void initiatePurchaseFlow(final String skuId, final String signPayload)
    {
        // Passes null for oldSkus.
        initiatePurchaseFlow(skuId, null, signPayload);
    }

    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String signPayload)
    {

        // Wrapped in a Runnable so executeServiceRequest can hold it until a reconnect succeeds.
        // It needs mSkuDetailsList to have been filled by a successful querySkus.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run()
            {

                SkuDetails detailToPurchase = null;

                // The loop has no break, so if an sku appears twice, the last matching entry is
                // used.
                for(SkuDetails details : mSkuDetailsList)
                {
                    if(details.getSku().equals(skuId))
                    {
                        detailToPurchase = details;
                    }
                }

                // An sku missing from the last query ends the request with only a log entry; no
                // listener or native error callback is sent.
                if(detailToPurchase == null) {
                    Log.e(TAG, "error finding sku: " + skuId);
                    return;
                }

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(detailToPurchase)
                        .setObfuscatedAccountId(signPayload).build();

                // The outcome of the flow arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Clear the resources
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is ended and dropped only when it reports ready; otherwise the reference is
        // kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Asks for the details of a fixed list of in-app skus. Each response ends in exactly one
     * onPricesLoaded call, with empty arrays when the query fails or returns no list.
     */
    public void querySkus()
    {
        List<String> skuList = new LinkedList<String>();

        skuList.add("com.noodlecake.ssg4.pack1");
        skuList.add("com.noodlecake.ssg4.pack2");
        skuList.add("com.noodlecake.ssg4.pack3");
        skuList.add("com.noodlecake.ssg4.pack4");
        skuList.add("com.noodlecake.ssg4.pack5");
        skuList.add("com.noodlecake.ssg4.pack6");
        skuList.add("com.noodlecake.ssg4.deal1");
        skuList.add("com.noodlecake.ssg4.deal2");
        skuList.add("com.noodlecake.ssg4.deal3");
        skuList.add("com.noodlecake.ssg4.deal4");
        skuList.add("com.noodlecake.ssg4.deal5");
        skuList.add("com.noodlecake.ssg4.deal6");
        skuList.add("com.noodlecake.ssg4.deal7");
        skuList.add("com.noodlecake.ssg4.deal8");
        skuList.add("com.noodlecake.ssg4.deal9");
        skuList.add("com.noodlecake.ssg4.deal10");
        skuList.add("com.noodlecake.ssg4.deal11");
        skuList.add("com.noodlecake.ssg4.deal12");
        skuList.add("com.noodlecake.ssg4.playerdeal1");
        skuList.add("com.noodlecake.ssg4.playerdeal2");
        skuList.add("com.noodlecake.ssg4.playerdeal3");
        skuList.add("com.noodlecake.ssg4.playerdeal4");
        skuList.add("com.noodlecake.ssg4.playerdeal5");
        skuList.add("com.noodlecake.ssg4.playerdeal6");
        skuList.add("com.noodlecake.ssg4.playerdeal7");
        skuList.add("com.noodlecake.ssg4.playerdeal8");
        skuList.add("com.noodlecake.ssg4.starterpack");
        skuList.add("com.noodlecake.ssg4.starpass1");
        skuList.add("com.noodlecake.ssg4.starpass2");


        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

                int responseCode = result.getResponseCode();
                Log.i(TAG, "onSkuDetailsResponse responseCode: " + responseCode);

                String currency = "USD";

                // Any code other than OK, or a null list, reports empty arrays with the default
                // USD currency and leaves mSkuDetailsList as it was.
                if(responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null)
                {
                    mSkuPricesArray = new String[0];
                    mSkusArray = new String[0];
                    mPricesArray = new int[0];
                    onPricesLoaded(mSkusArray, mSkuPricesArray, mPricesArray, currency );
                    return;
                }

                mSkuDetailsList = skuDetailsList;


                // This loop only logs. Afterwards, currency holds the code of the last entry, and
                // an empty list keeps USD. Only one currency is reported for all entries.
                for (SkuDetails skuDetails : mSkuDetailsList) {
                    currency = skuDetails.getPriceCurrencyCode();
                    Log.i(TAG, "skuDetails: " + skuDetails.getSku() + " -> " + skuDetails.getPrice() + " ( " + currency + " )");
                }



                int len = skuDetailsList.size();

                mSkuPricesArray = new String[len];
                mSkusArray = new String[len];
                mPricesArray = new int[len];

                // Example: a price of 1,990,000 micros gives 199. Division truncates, so 1,999,999
                // micros also gives 199.
                for(int i = 0; i < len; i++ )
                {
                    SkuDetails skuDetails = skuDetailsList.get(i);

                    Log.i(TAG, "skuDetails: " + skuDetails.getSku() + " -> " + skuDetails.getPrice());

                    mSkuPricesArray[i] = skuDetails.getPrice();
                    mSkusArray[i] = skuDetails.getSku();
                    // micros to hundredths of the currency unit
                    mPricesArray[i] = (int)(skuDetails.getPriceAmountMicros() / 10000);


                }

                onPricesLoaded(mSkusArray, mSkuPricesArray, mPricesArray, currency);
            }
        });
    }


    /***** Native callback with skus, formatted prices, prices in hundredths and currency; empty arrays on failure */
    public static native void onPricesLoaded(String[] skusArray, String[] pricesArray, int[] priceIntsArray, String currency);

    /**
     * Queries sku details once the service is connected and passes the result to the listener
     * @param itemType sku type to query
     * @param skuList skus to query
     * @param listener the handler to notify with the new data
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        // Runs through executeServiceRequest, so when the connection has dropped, the query waits
        // for one reconnect. The inner listener just forwards the response to the caller's
        // listener.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Querying sku details.

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                    {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Start a consume for tokens. Will trigger the
     * {@link BillingUpdatesListener#onConsumeFinished(String, int)} called when
     * consume will happen.
     */
    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            // After the set is created, a token already in it returns early, so a repeat call for
            // the same token produces no second onConsumeFinished.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is added before the request runs, so even a failed consume keeps it in the
        // set, and a later call for it is skipped.
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();

                Log.i(TAG, "onConsumeResponse " + purchaseToken + " -> " + responseCode );

                // Every consume response, success or failure, is reported with its response code.
                if(mBillingUpdatesListener != null) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
                }
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Returns the value Billing client response code or BILLING_MANAGER_NOT_INITIALIZED if the
     * client connection response was not received yet.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


    /**
     * Handles the purchase: purchased skus are passed to the native verification,
     * pending ones are logged. Every purchase is added to the purchases list.
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // A PURCHASED purchase makes one native verification call per sku, all with the same order
        // id, payload and token. Purchases in any other state are never verified here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            String orderId = purchase.getOrderId();
            String devPayload = purchase.getDeveloperPayload();
            String token = purchase.getPurchaseToken();

            List<String> skus = purchase.getSkus();
            for(String s: skus) {
                verifyValidSignatureNative(s, orderId, devPayload, token );
            }

        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            List<String> skus = purchase.getSkus();
            for(String s: skus) {
                Log.i(TAG, "PENDING PURCHASE: " + s);
            }
        }

        // Added whatever its state, so mPurchases can hold pending entries too.
        mPurchases.add(purchase);



    }

    private boolean verifyValidSignature(String signedData, String signature) {
        return false;
    }

    /***** Native callback with sku, order id, developer payload and purchase token for verification */
    public static native void verifyValidSignatureNative(String sku, String orderId, String developerPayload, String purchaseToken);


    public void reportPurchaseToAnalytics(String sku, String currencyCode, String priceAsMicroUnitString, String orderId)
    {
    }



    /***** Callbacks for when a purchase error has happened */
    public static native void onPurchaseError(int errorCode);

    public boolean areSubscriptionsSupported() {
        // A synchronous check that needs a non-null client.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                                         .getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        // Goes straight to the client rather than through executeServiceRequest. On success, the
        // in-app list replaces mPurchases. When subscriptions are supported, a second query
        // appends subscription purchases, so the listener is called twice and the second call
        // carries both kinds.
        final PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Also stops if destroy cleared the client while the query was running.
                if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
                    return;
                }

                // Clearing before re-reporting keeps purchases from earlier calls from piling up
                // in the list.
                Log.d(TAG, "Query inventory was successful.");

                // Update the UI and purchases inventory with new list of purchases
                mPurchases.clear();
                onPurchasesUpdated(billingResult, purchases);

                // Also query subscription purchases when subscriptions are supported.
                if (areSubscriptionsSupported()) {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "Got an error response trying to query subscription purchases");
                            } else if (purchases != null) {
                                // There is no clear here, so subscription purchases join the
                                // in-app ones just added.
                                onPurchasesUpdated(billingResult, purchases);
                            }

                        }
                    });
                }


            }
        };

        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesListener);
    }

    /**
     * Runs executeOnSuccess inside the setup callback, and only for an OK result. Any other code
     * leaves it unrun, and the request is dropped.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored after executeOnSuccess has run, so code inside that runnable still sees
                // the previous value from getBillingClientResponseCode.
                mBillingClientResponseCode = responseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; the next executeServiceRequest reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // On the reconnect path, a failed setup drops the runnable without any further retry.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }
}
