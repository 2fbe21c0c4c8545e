// Stand-in for the Play billing library's ConsumeParams (see README: stubs/billing).
package com.android.billingclient.api;

public final class ConsumeParams {
    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            // build() accepts a missing token here; the library's build throws
            // IllegalArgumentException instead.
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }

    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }
}
