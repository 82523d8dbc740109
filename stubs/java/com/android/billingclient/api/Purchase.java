package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in (the Play billing library is not served here) for one purchase the store reports: the
 * products it covers and whether it is still in a free trial. Instances come only from a test's own
 * call to BillingClient.setPurchasesForTest.
 */
public final class Purchase {
    private final String productId;
    private final boolean freeTrial;

    public Purchase(String productId, boolean freeTrial) {
        this.productId = productId;
        this.freeTrial = freeTrial;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public boolean isFreeTrial() {
        return freeTrial;
    }
}
