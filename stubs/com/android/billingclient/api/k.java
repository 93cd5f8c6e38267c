// Stand-in for the store's billing client: the listener of purchases made in the purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(f billingResult, List<j> purchases);
}
