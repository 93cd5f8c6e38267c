// Stand-in for the store's billing client: the listener of a product details query.
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void a(f billingResult, List<l> skuDetailsList);
}
