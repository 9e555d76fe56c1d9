/*
 * Stand-in for Play Billing: what a billing flow would sell.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingFlowParams {

    final List<String> productIds = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            for (ProductDetailsParams item : list) {
                // Only "productId/offerToken" text is kept here, which the stub's
                // launchBillingFlow logs; Play Billing's class keeps the product details objects
                // themselves.
                params.productIds.add(item.details.getProductId() + "/" + item.offerToken);
            }
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {

        private ProductDetails details;

        private String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails details) {
                params.details = details;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
