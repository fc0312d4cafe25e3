/* Stand-in for Google Play Billing's QueryPurchasesParams (see BillingClient); it is its own builder.
 * The store holds in-app products only, so the product type is not kept. */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
