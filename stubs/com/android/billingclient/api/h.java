// Stand-in for the store's billing client: the listener of a consume call.
package com.android.billingclient.api;

public interface h {
    void a(f billingResult, String purchaseToken);
}
