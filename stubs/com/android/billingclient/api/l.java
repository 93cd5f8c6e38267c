// Stand-in for the store's billing client: the store's details of a product, with the price text made from
// the price in micros and the currency.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class l {
    private final String sku;
    private final long priceMicros;
    private final String currency;

    l(String sku, long priceMicros, String currency) {
        this.sku = sku;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public long a() {
        return priceMicros;
    }

    public String b() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(priceMicros / 1e6);
    }

    public String c() {
        return currency;
    }

    public String d() {
        return sku;
    }

    /**
     * Always "inapp" in this stub, while the library reads the type from the store's data.
     */
    public String e() {
        return "inapp";
    }
}
