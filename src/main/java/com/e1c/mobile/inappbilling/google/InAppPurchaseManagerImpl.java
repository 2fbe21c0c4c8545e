/*
 * Bridges Google Play Billing to native code that creates this object with an opaque context
 * handle and gets every asynchronous result back through the static native callbacks, each given
 * that handle. After the billing connection is set up, syncPurchases caches product details in
 * productDetailsById and writes owned purchases into a private SharedPreferences file. That file
 * is keyed by product id, and each value is the purchase's original JSON followed directly by its
 * signature. Purchase, consume, acknowledge and receipt methods read that file or cache and report
 * outcomes through NativeFinish* calls. Purchases can only be started or listed for ids that a
 * sync has already cached.
 */
package com.e1c.mobile.inappbilling.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener, so results of flows started by
 * queryPurchaseProcess arrive in onPurchasesUpdated rather than at the launching call.
 */
public class InAppPurchaseManagerImpl implements PurchasesUpdatedListener {
    /**
     * Opaque handle passed back unchanged on every native callback; dispose resets it to 0.
     */
    public long nativeContext;

    public Activity activity;
    public BillingClient billingClient;
    /**
     * Assigned only in the setup callback and only when setup returns OK, so every method that
     * reads it depends on a successful setup having happened first.
     */
    public SharedPreferences ownedPurchasesPrefs;

    /**
     * Filled only by syncPurchases; entries are overwritten per product id on later syncs and
     * never removed by this class.
     */
    public final HashMap<String, ProductDetails> productDetailsById = new HashMap<>();

    /**
     * Asks Play services, with the application context, whether they are usable on this device;
     * any status other than SUCCESS, such as missing or outdated services, yields false.
     */
    @Keep
    public static boolean checkServices(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    @Keep
    public InAppPurchaseManagerImpl(long nativeContext, Activity activity) {
        this.nativeContext = nativeContext;
        this.activity = activity;
        // Pending purchases are enabled, and this object becomes the listener for purchase
        // results.
        billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connecting is asynchronous: the constructor returns at once, and native code learns the
        // outcome only through NativeOnBillingSetupFinished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A null activity means dispose ran before setup finished; dispose is called again
                // so the connection opened here is ended and native code is not called.
                if (InAppPurchaseManagerImpl.this.activity != null) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The file name is the package name plus a suffix, e.g. package
                        // com.example.app gives com.example.app_ownedPurchasesInfo.
                        ownedPurchasesPrefs = InAppPurchaseManagerImpl.this.activity.getSharedPreferences(InAppPurchaseManagerImpl.this.activity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
                    }
                    // Called for failed setups too, so native code must check purchasesSupported
                    // to learn whether billing is usable.
                    NativeOnBillingSetupFinished(InAppPurchaseManagerImpl.this.nativeContext);
                } else {
                    dispose();
                }
            }

            // Disconnects are not handled and no reconnect is attempted; afterwards
            // purchasesSupported reports false because the client is no longer ready.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Rebuilds a Purchase from the stored receipt format, original JSON immediately followed by
     * the Base64 signature; returns null when the leading text is not valid JSON.
     */
    public static Purchase parsePurchase(String receipt) {
        try {
            JSONObject receiptObj = new JSONObject(receipt);
            // The signature is everything after the first toString().length() characters, which
            // splits correctly when the JSON re-serializes to the same length as it was stored.
            String signature = receipt.substring(receiptObj.toString().length());
            return new Purchase(receiptObj.toString(), signature);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * These accessors take Object because native code holds ProductDetails and Purchase references
     * opaquely, as in the Object[] given to NativeQueryPurchases; passing any other type throws
     * ClassCastException.
     */
    @Keep
    public static String getProductDetailsId(Object productDetails) {
        return ((ProductDetails) productDetails).getProductId();
    }

    @Keep
    public static String getProductDetailsTitle(Object productDetails) {
        return ((ProductDetails) productDetails).getTitle();
    }

    @Keep
    public static String getProductDetailsDescription(Object productDetails) {
        return ((ProductDetails) productDetails).getDescription();
    }

    @Keep
    @SuppressWarnings("deprecation")
    public static long getProductDetailsPriceAmountMicros(Object productDetails) {
        // The one-time offer price is preferred, and the first pricing phase of the first
        // subscription offer is used otherwise; e.g. a price of 0.99 comes back as 990000 micros.
        ProductDetails details = (ProductDetails) productDetails;
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            return offerDetails.getPriceAmountMicros();
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
            if (subscriptionOffers != null) {
                return subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            }
        }
        // Zero means the details carry neither a one-time offer nor subscription offers.
        return 0;
    }

    @Keep
    public static String getProductDetailsPriceCurrencyCode(Object productDetails) {
        // Same offer selection as the micros getter, so price and currency always describe the
        // same offer.
        ProductDetails details = (ProductDetails) productDetails;
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            return offerDetails.getPriceCurrencyCode();
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = details.getSubscriptionOfferDetails();
            if (subscriptionOffers != null) {
                return subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
            }
        }
        // Null when no offer is present, matching the 0 returned by the price getter.
        return null;
    }

    @Keep
    public static boolean isPurchaseAutoRenewing(Object purchase) {
        return ((Purchase) purchase).isAutoRenewing();
    }

    @Keep
    public static String getPurchaseOrderId(Object purchase) {
        return  ((Purchase) purchase).getOrderId();
    }

    @Keep
    public static String getPurchasePackageName(Object purchase) {
        return ((Purchase) purchase).getPackageName();
    }

    @Keep
    public static String[] getPurchaseProductIds(Object purchase) {
        List<String> productIds = ((Purchase) purchase).getProducts();
        // Converted to an array so native code receives a plain String[]; a multi-product purchase
        // yields several ids.
        return productIds.toArray(new String[productIds.size()]);
    }

    @Keep
    public static long getPurchaseTime(Object purchase) {
        return  ((Purchase) purchase).getPurchaseTime();
    }

    @Keep
    public static int getPurchaseState(Object purchase) {
        return  ((Purchase) purchase).getPurchaseState();
    }

    @Keep
    public static String getPurchaseToken(Object purchase) {
        return ((Purchase) purchase).getPurchaseToken();
    }

    /**
     * Checks a SHA1withRSA signature over the purchase's original JSON, using a Base64 X.509
     * public key; any failure in decoding, key parsing or verification, including a null key or
     * purchase, is caught and reported as false.
     */
    public final boolean verifySignature(Purchase purchase, String pubKeyString) {
        try {
            byte[] signatureBytes = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
            byte[] pubKeyBytes = Base64.decode(pubKeyString, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pubKey);
            // The JSON text is encoded with the platform default charset before hashing, so the
            // bytes must match those the signature was made over.
            sig.update(purchase.getOriginalJson().getBytes());
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ends the connection and drops the activity; afterwards purchasesSupported is false, and
     * native callbacks made later would carry a context of 0.
     */
    @Keep
    public void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        nativeContext = 0;
        activity = null;
    }

    /**
     * Uses the active network's connected state only, without checking that the network actually
     * reaches the internet; it needs a non-null activity.
     */
    @Keep
    public boolean connectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * False before setup finishes, after a disconnect, or after dispose.
     */
    @Keep
    public boolean purchasesSupported() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Answers from the local file alone, so the result reflects the last sync, purchase or consume
     * and not a live query.
     */
    @Keep
    public boolean purchaseIsPurchased (String productId) {
        return ownedPurchasesPrefs.contains(productId);
    }

    /**
     * Sends native code the cached details for the requested ids, skipping ids that no sync has
     * cached. For example, with ids a, b, c, where a is owned and c was never synced,
     * onlyUnpurchased true sends only b.
     */
    @Keep
    public void getPurchasesList(boolean onlyUnpurchased, String[] ids) {
        List<ProductDetails> detailsList = new ArrayList<>();
        for (String productId : ids) {
            if (!onlyUnpurchased || !ownedPurchasesPrefs.contains(productId)) {
                ProductDetails productDetails = productDetailsById.get(productId);
                if (productDetails != null) {
                    detailsList.add(productDetails);
                }
            }
        }
        NativeQueryPurchases(nativeContext, detailsList.toArray(new ProductDetails[detailsList.size()]));
    }

    /**
     * Returns false synchronously when the client is not ready, with no callback; a true return
     * means exactly one NativeOnSyncPurchasesFinished call follows, with either a list of newly
     * verified unacknowledged ids or null.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean syncPurchases(String[] ids, boolean subscription, boolean resolveUnconfirmedPurchases, boolean emulateOwnedPurchases) {
        if (!billingClient.isReady()) {
            return false;
        } else {
            
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Every id in one call is queried with the same type, so subscriptions and one-time
            // products need separate syncs.
            String productType = subscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            for (String productId : ids) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                );
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetails) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // This editor is reused inside the nested purchases callback to write owned
                    // entries.
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                    for (ProductDetails details : productDetails) {
                        editor.remove(details.getProductId()); // удаляем назначения покупок между сессиями
                        productDetailsById.put(details.getProductId(), details);
                    }
                    // Committed before the purchases query, so if that query fails the removed
                    // products stay recorded as not owned.
                    editor.commit();
                    // Emptying the history cache makes the next validatePurchaseReceiptOld fetch
                    // fresh history.
                    purchaseHistoryRecords.clear();
                        
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (purchasesResult, purchases) -> {
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The list exists only when unconfirmed purchases are being resolved,
                            // which is how the final null-or-array report is chosen.
                            List<String> unacknowledgedIds = null;
                            if (resolveUnconfirmedPurchases) {
                                unacknowledgedIds = new ArrayList<>();
                            }
                            for (Purchase purchase : purchases) {
                                // Purchases in any state other than PURCHASED, such as pending
                                // ones, are neither stored nor reported.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    if (resolveUnconfirmedPurchases && !purchase.isAcknowledged()) {
                                        // Emulation treats every unacknowledged purchase as valid
                                        // without checking its signature.
                                        boolean validPurchase = emulateOwnedPurchases;
                                        if (!validPurchase) {
                                            // When the key resource is absent, verification fails
                                            // and the purchase is neither stored nor reported as
                                            // unacknowledged.
                                            validPurchase = verifySignature(purchase, getPubKeyFromRes());
                                        }
                                        if (validPurchase) {
                                            List<String> products = purchase.getProducts();
                                            for (String product : products) {
                                                unacknowledgedIds.add(product);
                                                String purchaseData = purchase.getOriginalJson() + purchase.getSignature();
                                                editor.putString(product, purchaseData);
                                            }
                                        }
                                    } else {
                                        // Acknowledged purchases, or all purchases when resolving
                                        // is off, are recorded without a signature check.
                                        List<String> products = purchase.getProducts();
                                        for (String product : products) {
                                            String purchaseData = purchase.getOriginalJson() + purchase.getSignature();
                                            editor.putString(product, purchaseData);
                                        }
                                    }
                                }
                            }
                            editor.commit();
                            // An empty list is reported as null, the same as a failed query.
                            if (unacknowledgedIds != null && !unacknowledgedIds.isEmpty()) {
                                NativeOnSyncPurchasesFinished(nativeContext, unacknowledgedIds.toArray(new String[unacknowledgedIds.size()]));
                                return;
                            }
                        }

                        NativeOnSyncPurchasesFinished(nativeContext, null);

                    });
                } else {
                    NativeOnSyncPurchasesFinished(nativeContext, null);
                }
            });

            return true;
        }
    }
    
    @Keep
    public boolean queryPurchaseProcess(String productId) {
        ProductDetails productDetails = productDetailsById.get(productId);
        if (productDetails != null) {
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // A subscription flow needs an offer token, and the first offer listed is always the
            // one used.
            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
                if (subscriptionOffers != null) {
                    productDetailsParams.setOfferToken(subscriptionOffers.get(0).getOfferToken());
                }
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Arrays.asList(
                            productDetailsParams.build()
                    ))
                    .build();
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                return true;
            } else {
                // Failures carry no receipt and an empty data array, plus the client's debug
                // message.
                NativeFinishPurchase(nativeContext, false, productId, null, new String[0], result.getDebugMessage());
            }
        } else {
            NativeFinishPurchase(nativeContext, false, productId, null, new String[0], "Unknown product id");
        }
        return false;
    }

    /**
     * Filled by validatePurchaseReceiptOld and cleared by syncPurchases and by successful purchase
     * updates, so the next old-receipt check refetches history.
     */
    public final List<PurchaseHistoryRecord> purchaseHistoryRecords = new ArrayList<>();

    @Override
    @SuppressLint("ApplySharedPref")
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Starts empty and is only rebuilt for purchases in PURCHASED state.
        String[] data = new String[0];
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseHistoryRecords.clear();
            for (Purchase purchase : purchases) {
                // Pending purchases are reported with payment false but still carry their receipt.
                boolean payment = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                List<String> products = purchase.getProducts();
                for (String product : products) {
                    if (payment) {
                        // Each product is written and committed synchronously before native code
                        // is told, so purchaseIsPurchased is already true during the callback.
                        SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                        String purchaseData = purchase.getOriginalJson() + purchase.getSignature();
                        editor.putString(product, purchaseData);
                        editor.commit();
                        ProductDetails productDetails = productDetailsById.get(product);
                        assert productDetails != null;

                        // key/value pairs passed to native code
                        ArrayList<String> fieldsVal = new ArrayList<>();
                        fieldsVal.add("TransactionId");
                        fieldsVal.add(purchase.getOrderId());
                        fieldsVal.add("ProductId");
                        fieldsVal.add(product);

                        fieldsVal.add("LocalizedTitle");
                        fieldsVal.add(productDetails.getTitle());

                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (offerDetails != null) {
                            fieldsVal.add("CurrencyCode");
                            fieldsVal.add(offerDetails.getPriceCurrencyCode());
                            fieldsVal.add("ProductPrice");
                            // The store's formatted price string is sent here, not the micros
                            // amount.
                            fieldsVal.add(offerDetails.getFormattedPrice());
                        } else {
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
                            if (subscriptionOffers != null) {
                                ProductDetails.PricingPhase pricingPhase = subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList().get(0);
                                fieldsVal.add("CurrencyCode");
                                fieldsVal.add(pricingPhase.getPriceCurrencyCode());
                                fieldsVal.add("ProductPrice");
                                fieldsVal.add(pricingPhase.getFormattedPrice());
                            }
                        }
                        fieldsVal.add("PaymentQuantity");
                        fieldsVal.add("");

                        data = fieldsVal.toArray(new String[0]);
                    }
                    // The receipt uses the same JSON-plus-signature format that is stored, so
                    // parsePurchase can read it back.
                    NativeFinishPurchase(nativeContext, payment, product, purchase.getOriginalJson() + purchase.getSignature(), data, null);
                }
            }

        } else {
            // A cancel is reported per product when the purchase list is given, or once with an
            // empty id otherwise.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        List<String> products = purchase.getProducts();
                        for (String product : products) {
                            NativeFinishPurchase(nativeContext, false, product, null, data, null);
                        }
                    }
                } else {
                    NativeFinishPurchase(nativeContext, false, "", null, data, null);
                }
            } else {
                // Any other error is reported once, with an empty id and the client's debug
                // message.
                NativeFinishPurchase(nativeContext, false, "", null, data, billingResult.getDebugMessage());
            }
        }
    }
    
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean queryConsumeProcess(String productId) {
        if(ownedPurchasesPrefs.contains(productId)) {
            String purchaseJsonData = ownedPurchasesPrefs.getString(productId, null);
            Purchase purchase = parsePurchase(purchaseJsonData);
            String token = purchase.getPurchaseToken();
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                    editor.remove(productId);
                    editor.commit();
                    NativeFinishConsume(nativeContext, true);
                } else {
                    NativeFinishConsume(nativeContext, false);
                }
            });  
            return true;
        }
        return false;
    }

    @Keep
    public boolean checkAcknowledged(String productId) {
        // Reads the acknowledged flag from the stored snapshot, so it reflects the state when the
        // purchase was last recorded, not the server's current state.
        if(ownedPurchasesPrefs.contains(productId)) {
            String purchaseJsonData = ownedPurchasesPrefs.getString(productId, null);
            Purchase purchase = parsePurchase(purchaseJsonData);
            return purchase.isAcknowledged();
        }
        return false;
    }
    
    @SuppressLint("ApplySharedPref")
    @Keep
    public boolean queryAcknowledgeProcess(String productId, boolean clearAfter) {
        if(ownedPurchasesPrefs.contains(productId)) {
            String purchaseJsonData = ownedPurchasesPrefs.getString(productId, null);
            Purchase purchase = parsePurchase(purchaseJsonData);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // When clearing, the entry is removed and owned purchases of the same type
                        // are queried again, so a product still owned is written back with fresh
                        // data that now shows it acknowledged.
                        if (clearAfter) {
                            ProductDetails productDetails = productDetailsById.get(productId);
                            if (productDetails != null) {
                                SharedPreferences.Editor editor = ownedPurchasesPrefs.edit();
                                editor.remove(productId);
                                editor.commit();

                                String productType = productDetails.getProductType();
                                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (purchasesResult, purchases) -> {
                                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (Purchase ownedPurchase : purchases) {
                                            if (ownedPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                List<String> products = ownedPurchase.getProducts();
                                                for (String product : products) {
                                                    String purchaseData = ownedPurchase.getOriginalJson() + ownedPurchase.getSignature();
                                                    editor.putString(product, purchaseData);
                                                }
                                            }
                                        }
                                        editor.commit();
                                    }

                                    // Success is reported even if the follow-up query failed,
                                    // because the acknowledgement itself succeeded.
                                    NativeFinishAcknowledge(nativeContext, true);
                                });
                                // Stops here so the outer success callback is not sent a second
                                // time.
                                return;
                            }
                        }

                        NativeFinishAcknowledge(nativeContext, true);
                    } else {
                        NativeFinishAcknowledge(nativeContext, false);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Keep
    public String getPurchaseReceipt(String productId) {
        // An empty string means the product is not recorded as owned.
        return ownedPurchasesPrefs.getString(productId, "");
    }

    @Keep
    public Object getReceiptData(String receipt) {
        // Returns the parsed Purchase as an opaque object for the static accessors, or null when
        // the receipt is not valid JSON.
        return parsePurchase(receipt);
    }
    
    @Keep
    public String getPubKeyFromRes() {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("google_inapps_key", "string", activity.getPackageName());
        String res = null;
        if (id != 0) {
            try {
                res = resources.getString(id);
            } catch (Resources.NotFoundException ex) {
            }
        }
        return res;
    }

    /**
     * Set on each validatePurchaseReceiptOld call and read by isPendingPurchaseInHistory, so only
     * the most recent receipt is compared.
     */
    public Purchase pendingReceiptPurchase = null;

    /**
     * Validate old receipt
     * @param purchaseJson - json of single purchase
     */
    @Keep
    public void validatePurchaseReceiptOld(String purchaseJson) {
        pendingReceiptPurchase = parsePurchase(purchaseJson);
        if (purchaseHistoryRecords.isEmpty() && pendingReceiptPurchase != null) {
            ProductDetails productDetails = productDetailsById.get(pendingReceiptPurchase.getProducts().get(0));
            if (productDetails != null) {
                QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                        QueryPurchaseHistoryParams.newBuilder()
                                .setProductType(productDetails.getProductType())
                                .build();
                billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, (billingResult, purchaseHistoryRecordList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                        purchaseHistoryRecords.addAll(purchaseHistoryRecordList);
                    }
                    // A failed history query still reports, comparing against whatever records are
                    // cached.
                    NativeReceiptValidationFinish(nativeContext, isPendingPurchaseInHistory());
                });
                return;
            }
        }
        NativeReceiptValidationFinish(nativeContext, isPendingPurchaseInHistory());
    }

    /**
     * A receipt counts as found only when both its token and its purchase time equal those of a
     * cached history record.
     */
    public boolean isPendingPurchaseInHistory() {
        if (pendingReceiptPurchase != null) {
            for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                if (record.getPurchaseToken().compareTo(pendingReceiptPurchase.getPurchaseToken()) == 0 &&
                        record.getPurchaseTime() == pendingReceiptPurchase.getPurchaseTime()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Validate purchase receipt signature
     * @param purchaseJson - json of single purchase followed by its signature
     * @param encodedPublicKey - Base64 encoded public key
     */
    @Keep
    public boolean validatePurchaseReceipt(String purchaseJson, String encodedPublicKey) {
        Purchase purchase = parsePurchase(purchaseJson);
        return verifySignature(purchase, encodedPublicKey);
    }

    /**
     * Native entry points; each takes the context handle given to the constructor, so native code
     * can tell which manager is reporting.
     */
    public native static void NativeOnBillingSetupFinished(long nativeContext);
    public native static void NativeOnSyncPurchasesFinished(long nativeContext, String[] productIds);
    public native static void NativeQueryPurchases(long nativeContext, Object[] purchaseList);
    public native static void NativeFinishPurchase(long nativeContext, boolean payment, String id, String receipt, String[] data, String message);
    public native static void NativeFinishConsume(long nativeContext, boolean result);
    
    public native static void NativeReceiptValidationFinish(long nativeContext, boolean result);
    public native static void NativeFinishAcknowledge(long nativeContext, boolean result);

}
