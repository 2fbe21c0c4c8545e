// Stand-in for the Play billing library's BillingClient: answers from the stand-in Store and, like the store's
// billing service, later: each callback is posted to the main looper (see README: stubs/billing).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(Store.of(context), listener);
        }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private final Store store;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Store store, PurchasesUpdatedListener listener) {
        this.store = store;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always reports OK on the next looper turn without binding a service. This stub never reports
     * a failed setup and never calls onBillingServiceDisconnected, both of which the library can
     * do.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        handler.post(() -> responseListener.onProductDetailsResponse(OK, store.productDetails(params.productList)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(OK, store.purchases(params.productType)));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        handler.post(() -> responseListener.onPurchaseHistoryResponse(OK, store.history(params.productType)));
    }

    /**
     * Ignores isReady() and shows no purchase screen: the outcome comes only from store.paying().
     * The library returns SERVICE_DISCONNECTED when the client is not connected and runs its own
     * purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        if (!store.sells(productDetails.getProductId())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Product " + productDetails.getProductId() + " is not for sale");
        }
        handler.post(() -> {
            if (store.paying()) {
                listener.onPurchasesUpdated(OK, Collections.singletonList(store.buy(productDetails)));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
            }
        });
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> responseListener.onConsumeResponse(answer(store.consume(params.purchaseToken)), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer(store.acknowledge(params.purchaseToken))));
    }

    private static BillingResult answer(boolean owned) {
        return owned ? OK : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
