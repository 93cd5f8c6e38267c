// Stand-in for the store's billing client: the listener of the connection to the store.
package com.android.billingclient.api;

public interface d_2 {
    void a(f billingResult);

    void a();
}
