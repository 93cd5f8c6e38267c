// Stand-in for the store's billing client: the result of a call, a code (0 ok) and a message.
package com.android.billingclient.api;

public class f {
    private final int code;
    private final String message;

    f(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String a() {
        return message;
    }
}
