// Stand-in for the Play billing library's BillingFlowParams (see README: stubs/billing).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            /** The stand-in store sells each subscription with one offer, so the token picks nothing. */
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            /**
             * Builds even without product details, where the library throws.
             */
            public ProductDetailsParams build() {
                return params;
            }
        }

        ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            params.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Skips the library's check that product details are given.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder() {
        return new Builder();
    }
}
