// Stand-in for the store's billing service and its console: the catalogue of products and the purchases made,
// one store for each application. A test or the example fills the catalogue; it answers unpaid, and only a
// test's own call sets it to pay (see README: stubs/billing).
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {
    private static Context application;
    private static Store current;

    private final String packageName;
    private final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private final List<Purchase> owned = new ArrayList<>();
    private final List<Purchase> made = new ArrayList<>();
    private boolean paying;

    private Store(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A new application context gets a new, empty store, whereas Play keeps purchases on the
     * user's account across runs.
     */
    public static Store of(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            current = new Store(app.getPackageName());
        }
        return current;
    }

    public void addProduct(String productId, String productType, String title, String description,
                           long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, productType, title, description,
                new ProductDetails.PricingPhase(priceAmountMicros, priceCurrencyCode, formattedPrice)));
    }

    /** Billing flows end paid from now on; only tests call this. */
    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    boolean paying() {
        return paying;
    }

    boolean sells(String productId) {
        return catalogue.containsKey(productId);
    }

    List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    Purchase buy(ProductDetails productDetails) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "order-" + (made.size() + 1))
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray(Collections.singletonList(productDetails.getProductId())))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .put("autoRenewing", productDetails.getProductType().equals(BillingClient.ProductType.SUBS));
            // Each purchase gets an empty signature, whereas Play signs the purchase data it
            // returns.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            made.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (typeOf(purchase).equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Purchase purchase : made) {
            if (typeOf(purchase).equals(productType)) {
                found.add(new PurchaseHistoryRecord(purchase.getPurchaseToken(), purchase.getPurchaseTime()));
            }
        }
        return found;
    }

    /**
     * An unknown token only yields false here, whereas Play answers such a call with an error
     * response code.
     */
    boolean consume(String purchaseToken) {
        return owned.remove(find(purchaseToken));
    }

    boolean acknowledge(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        if (purchase == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            owned.set(owned.indexOf(purchase), new Purchase(json.toString(), ""));
            return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Purchase find(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private String typeOf(Purchase purchase) {
        return catalogue.get(purchase.getProducts().get(0)).getProductType();
    }
}
