// Stand-in for the Play billing library's PurchaseHistoryRecord (see README: stubs/billing).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String purchaseToken;
    private final long purchaseTime;

    PurchaseHistoryRecord(String purchaseToken, long purchaseTime) {
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    /**
     * Only token and time here; the library parses purchase JSON.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
