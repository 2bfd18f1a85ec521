/*
 * Wraps the Play Billing client kept in Config.billingClient to sell the in-app product whose id
 * is first in Config.skuList, and keeps a saved premium flag in step with what the store reports.
 * build creates the client and its purchase listener. start connects it and, once setup succeeds,
 * loads product details into mSkuDetailsList and rebuilds the premium flag from owned purchases.
 * buy launches the purchase screen from those cached details. Calls must come in that order: every
 * method uses the client that build stores, and buy finds nothing to sell until the asynchronous
 * product query has filled the list.
 */
package link.dothis;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class AppBilling {
    /**
     * Product details from the last successful query. It starts empty, so buy does nothing until
     * getAvailableProducts fills it, and each answer replaces it whole rather than merging.
     */
    private static List<SkuDetails> mSkuDetailsList = new ArrayList<>();
    /**
     * Set for three seconds after each accepted buy call, so repeated taps launch at most one
     * purchase flow in that window.
     */
    static boolean block_button_buy = false;
    /**
     * Premium flag as saved before start resets it. The 30 second check in start compares against
     * it to spot a lost purchase, and getAvailableProducts skips the price-drop check while it is
     * true.
     */
    static boolean check_is_premium;

    /**
     * Must run before start or buy, which use the client stored here. The listener dereferences
     * Config.this_activity for toasts, so it needs a non-null activity by the time results arrive.
     */
    public static void build(Context context) {

        Functions.myLog("AppBilling() build->");

        Config.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int billingResultCode = billingResult.getResponseCode();
                        // An OK code with a null list falls through to the final branch and shows
                        // the no-billing toast.
                        if (billingResultCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                Functions.myLog("purchase=>"+purchase.getOriginalJson());
                                // Pending purchases are skipped: they are neither granted nor
                                // acknowledged until a later update reports them as PURCHASED.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                    Functions.myLog("onPurchasesUpdated() PURCHASED:" + purchase.getSkus().get(0));


                                    // Only the purchase's first product id is compared with the
                                    // premium id at index 0 of Config.skuList. A match saves the
                                    // premium flag, product id and order id, then sends the user
                                    // data to the server.
                                    if (purchase.getSkus().get(0).equals(Config.skuList.get(0))) {

                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_premium_version_activated), Toast.LENGTH_LONG);

                                        Functions.tagSaveBool("is_premium_version", true);
                                        Functions.tagSave("purchase_sku", purchase.getSkus().get(0));
                                        Functions.tagSave("purchase_order_id", purchase.getOrderId());
                                        Functions.myLog("PURCHASED sku status!!! serverSendUserData())");
                                        Functions.serverSendUserData();
                                        Functions.myLog("PURCHASED sku!!!");
                                    }

                                    // Every purchased but unacknowledged purchase is acknowledged,
                                    // whatever its product. The result is only logged, so a failed
                                    // acknowledgement is not retried here.
                                    if (!purchase.isAcknowledged()) {

                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();

                                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {

                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                                    Functions.myLog("Acknowledge purchase success (OK)");

                                                } else {

                                                    Functions.myLog("Acknowledge purchase failed,code=" + billingResult.getResponseCode() + ",\nerrorMsg=" + billingResult.getDebugMessage());
                                                }
                                            }
                                        };

                                        Config.billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                                    }

                                }
                            }

                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            // The store reports the product as already owned, so the premium flag
                            // is set with no toast and no acknowledgement.
                            Functions.tagSaveBool("is_premium_version", true);
                            Functions.myLog("Purchase ITEM_ALREADY_OWNED");
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // Cancellation is only logged; every other code shows the no-billing
                            // toast.
                            Functions.myLog("Purchase USER_CANCELED");
                        } else {
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_billing), Toast.LENGTH_LONG);
                            Functions.myLog("Pay result error,code=" + billingResult.getResponseCode() + "\nerrorMsg=" + billingResult.getDebugMessage());
                        }
                    }
                }).build();


    }

    /**
     * Starts two identical asynchronous history queries for in-app products and ignores both
     * results; nothing is read or saved.
     */
    public static void clearGooglePlayStoreBillingCacheIfPossible(BillingClient billingClient) {

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseList) {
            }
        });

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseList) {
            }
        });

    }

    /**
     * Queries prices for every id in Config.skuList, and returns silently if the client is not
     * ready. The answer arrives asynchronously and replaces mSkuDetailsList.
     */
    private static void getAvailableProducts() {
        Functions.myLog("AppBilling() getAvailableProducts->");
        if (Config.billingClient.isReady()) {


            SkuDetailsParams params = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(Config.skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            Config.billingClient.querySkuDetailsAsync(
                    params,

                    new SkuDetailsResponseListener() {

                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                // Stored before the size check, so an empty OK answer also empties
                                // the cached list and leaves buy with nothing to launch.
                                mSkuDetailsList = skuDetailsList;

                                if (skuDetailsList.size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        Long priceAmountMicros = skuDetails.getPriceAmountMicros();
                                        Functions.myLog("getAvailableProducts() sku:" + sku + ", price=" + price);

                                        // flag a price drop so the buy offer can be shown
                                        try {
                                            // Runs only for users without premium, and only until
                                            // show_adv_buy has been set once. For example, with a
                                            // saved value of 2990000 and a new value of 1990000,
                                            // the old value is larger and at least 1, so
                                            // show_adv_buy becomes true and 1990000 is saved. An
                                            // old value below 1 never sets the flag. Any exception
                                            // here is swallowed so the loop goes on.
                                            if (!check_is_premium && !Functions.tagLoadBool("show_adv_buy")) {
                                                long sku_price_amount_old = Functions.tagLoadInt("price_amount_old");
                                                if (priceAmountMicros != null) {
                                                    if (priceAmountMicros >= 1) {
                                                        if (sku_price_amount_old > priceAmountMicros && sku_price_amount_old >= 1) {
                                                            Functions.tagSaveBool("show_adv_buy", true);
                                                            Functions.myLog("price low!!! old:" + sku_price_amount_old + " -> new:" + priceAmountMicros);
                                                        }
                                                        // Each positive price overwrites the reference, so
                                                        // every product in the list updates it in turn. The
                                                        // micros value is narrowed to int before saving.
                                                        Functions.tagSaveInt("price_amount_old", priceAmountMicros.intValue());
                                                    }
                                                }
                                                Functions.myLog("sku priceAmount:" + priceAmountMicros + " price_amount_old:" + sku_price_amount_old);
                                            }
                                        } catch (Exception e) {
                                        }

                                        // Only the premium product's display price is published to
                                        // Config.price_always.
                                        if (sku.equalsIgnoreCase(Config.skuList.get(0))) {
                                            Config.price_always = price;
                                        }
                                    }
                                } else {
                                    Functions.myLog("skuDetailsList is empty.");
                                }

                            } else {
                                Functions.myLog("Get SkuDetails Failed,Msg=" + billingResult.getDebugMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Ignored while the three second lock is on. Otherwise it launches the flow for the first
     * cached product whose id equals sku. An id not in the list does nothing beyond setting the
     * lock.
     */
    public static void buy(String sku) {
        Functions.myLog("AppBilling() buy -> (activity:" + Config.this_activity.getClass().getSimpleName() + ")");


        if (!block_button_buy) {
            block_button_buy = true;
            // new Handler() binds to the calling thread's Looper, so buy must be called from a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    block_button_buy = false;
                }
            }, 3000);
            if (mSkuDetailsList.size() > 0) {
                SkuDetails skuDetails = null;
                for (SkuDetails innerSkuDetails : mSkuDetailsList) {
                    if (sku.equals(innerSkuDetails.getSku())) {
                        skuDetails = innerSkuDetails;

                        BillingFlowParams params = BillingFlowParams.
                                newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        int responseCode = Config.billingClient.launchBillingFlow(Config.this_activity, params).getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Functions.myLog("Successful launch of google pay");
                        } else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                            // The store reports the product as owned, so the premium flag is set.
                            // The main screen opens only if the current activity is non-null and
                            // not finishing.
                            Functions.tagSaveBool("is_premium_version", true);
                            if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                Functions.goMain();
                            }
                        } else {
                            Functions.myLog("Error: LaunchBillingFlow Fail,code=" + responseCode);
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_billing), Toast.LENGTH_LONG);
                        }
                        // Stops after the first matching product, so each call launches at most
                        // one flow.
                        return;
                    }
                }
            } else {
                Functions.myLog("Error: mSkuDetailsList is empty.");
            }
        } else {
            Functions.myLog("Error: clicking prevention (3s)");
        }

    }

    /**
     * Connects the client that build created; all further work happens in the listener once setup
     * finishes.
     */
    public static void start() {
        Functions.myLog("AppBilling() start->");

        // Start connection to Google Billing service.
        Config.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Functions.myLog("Start failed,Billing Service Disconnected,The BillingClient is not ready");
                // Zero marks the connection as down; a successful setup stores the current
                // timestamp instead.
                Config.billingLastStart = 0;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Config.billingLastStart = Functions.getTimestamp();
                // Read before the flag is cleared below, so the old state survives for the delayed
                // comparison.
                check_is_premium = Functions.tagLoadBool("is_premium_version");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Runs asynchronously, so product details may arrive after the purchase checks
                    // below.
                    getAvailableProducts();
                    // reset the premium flag, then restore it from products the user already owns
                    Purchase.PurchasesResult result = Config.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Because the flag is cleared first, premium survives only if an acknowledged
                    // purchase of the first product id is found. Unacknowledged purchases count as
                    // not owned here.
                    Functions.tagSaveBool("is_premium_version", false);
                    
                    if (result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            if (purchase.isAcknowledged()) {
                                Functions.myLog("onBillingSetupFinished() " + purchase.getSkus().get(0));

                                if (purchase.getSkus().get(0).equals(Config.skuList.get(0))) {
                                    Functions.tagSaveBool("is_premium_version", true);
                                    Functions.tagSave("purchase_sku", purchase.getSkus().get(0));
                                }
                            }
                        }
                    }

                    // After 30 seconds the server is told only when premium was on before start
                    // and is off now. For example, saved true, no acknowledged purchase found,
                    // flag false: the test passes and user data is sent. Gaining premium is not
                    // reported here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!Functions.tagLoadBool("is_premium_version") && check_is_premium != Functions.tagLoadBool("is_premium_version")) {
                                Functions.myLog("change sku status!!! ");
                                Functions.serverSendUserData();
                            }
                        }
                    }, 30000);

                } else {
                    Functions.myLog("Start failed,The BillingClient is not ready,code=" + billingResult.getResponseCode() + "\nMsg=" + billingResult.getDebugMessage());
                }
            }
        });

    }

}
