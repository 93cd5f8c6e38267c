// Stand-in for the store's billing client: the parameters of a consume call.
package com.android.billingclient.api;

public class g {
    final String token;

    private g(String token) {
        this.token = token;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private String token;

        public a_2 a(String purchaseToken) {
            token = purchaseToken;
            return this;
        }

        public g a() {
            return new g(token);
        }
    }
}
