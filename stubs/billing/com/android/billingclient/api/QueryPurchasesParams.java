// Stand-in for the Play billing library's QueryPurchasesParams (see README: stubs/billing).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * Unlike the library, this accepts an unset product type.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }
}
