// Stand-in for the Play billing library's PurchasesUpdatedListener (see README: stubs/billing).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
