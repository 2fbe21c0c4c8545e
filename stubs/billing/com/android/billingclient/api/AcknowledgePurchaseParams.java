// Stand-in for the Play billing library's AcknowledgePurchaseParams (see README: stubs/billing).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            // build() returns these params even if no token was set; the library's build throws
            // IllegalArgumentException then.
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }

    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }
}
