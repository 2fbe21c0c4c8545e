// Stand-in for the Play billing library's PurchasesResponseListener (see README: stubs/billing).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
