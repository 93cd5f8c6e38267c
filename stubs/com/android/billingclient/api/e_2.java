// Stand-in for the store's billing client: the parameters of a purchase flow.
package com.android.billingclient.api;

public class e_2 {
    final l details;

    private e_2(l details) {
        this.details = details;
    }

    public static a_2 j() {
        return new a_2();
    }

    public static class a_2 {
        private l details;

        public a_2 a(l details) {
            this.details = details;
            return this;
        }

        public e_2 a() {
            return new e_2(details);
        }
    }
}
