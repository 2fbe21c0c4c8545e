// Stand-in for the Play billing library's ConsumeResponseListener (see README: stubs/billing).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
