// Stand-in for the store's billing client: the parameters of a product details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class m {
    final List<String> skus;

    private m(List<String> skus) {
        this.skus = skus;
    }

    public static a_2 d() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();

        public a_2 a(List<String> skuList) {
            skus = new ArrayList<>(skuList);
            return this;
        }

        /**
         * The type is ignored in this stub, while the library sends it with the query.
         */
        public a_2 a(String skuType) {
            return this;
        }

        public m a() {
            return new m(skus);
        }
    }
}
