// Stand-in for the store's billing client: a purchase (state 1 purchased), and j.a_2, the owned purchases.
package com.android.billingclient.api;

import java.util.List;

public class j {
    private final String sku;
    private final String token;

    j(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    /**
     * Always 1 in this stub, while a real purchase can also be pending.
     */
    public int b() {
        return 1;
    }

    public String c() {
        return token;
    }

    public String e() {
        return sku;
    }

    public static class a_2 {
        private final List<j> purchases;

        a_2(List<j> purchases) {
            this.purchases = purchases;
        }

        public List<j> a() {
            return purchases;
        }
    }
}
