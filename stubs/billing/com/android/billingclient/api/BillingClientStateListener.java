// Stand-in for the Play billing library's BillingClientStateListener (see README: stubs/billing).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
