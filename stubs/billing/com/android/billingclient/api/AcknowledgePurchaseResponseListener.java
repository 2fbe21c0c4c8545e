// Stand-in for the Play billing library's AcknowledgePurchaseResponseListener (see README: stubs/billing).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
