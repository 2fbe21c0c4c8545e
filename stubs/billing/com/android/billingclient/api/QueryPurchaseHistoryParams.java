// Stand-in for the Play billing library's QueryPurchaseHistoryParams (see README: stubs/billing).
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    public static final class Builder {
        private final QueryPurchaseHistoryParams params = new QueryPurchaseHistoryParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * The library throws without a product type; this does not.
         */
        public QueryPurchaseHistoryParams build() {
            return params;
        }
    }

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }
}
