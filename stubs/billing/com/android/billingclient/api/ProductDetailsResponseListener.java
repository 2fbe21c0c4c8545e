// Stand-in for the Play billing library's ProductDetailsResponseListener (see README: stubs/billing).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
