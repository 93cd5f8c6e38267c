// Stand-in for the store's billing client (the names are the ones the app imports): a store on this device
// that sells the catalogue in catalogue.txt. The purchase flow answers unpaid (user cancelled) unless a test's
// own call to payNextPurchase() says that the next purchase is paid. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class b_2 {
    static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    static final List<l> CATALOGUE = readCatalogue();
    static final List<j> OWNED = new ArrayList<>();
    static boolean nextPurchasePaid;

    private final k purchasesListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean ready;

    b_2(k purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** For tests only: the next purchase flow ends paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    public static class a_2 {
        private k purchasesListener;

        public a_2 a(k listener) {
            purchasesListener = listener;
            return this;
        }

        public a_2 b() {
            return this;
        }

        public b_2 a() {
            return new b_2(purchasesListener);
        }
    }

    public boolean a() {
        return ready;
    }

    public void a(final d_2 listener) {
        // This stub is ready at once and reports OK. The store's client becomes ready only after
        // its service connection has been set up.
        ready = true;
        mainThread.post(() -> listener.a(new f(OK, "")));
    }

    public j.a_2 a(String skuType) {
        // The SKU type is ignored and every owned purchase is returned, whereas the store's client
        // returns only purchases of the requested type.
        synchronized (OWNED) {
            return new j.a_2(new ArrayList<>(OWNED));
        }
    }

    public void a(m params, final n listener) {
        final List<l> found = new ArrayList<>();
        for (l details : CATALOGUE) {
            if (params.skus.contains(details.d())) {
                found.add(details);
            }
        }
        mainThread.post(() -> listener.a(new f(OK, ""), found));
    }

    public f a(Activity activity, e_2 params) {
        final f result;
        final List<j> purchases;
        if (nextPurchasePaid) {
            nextPurchasePaid = false;
            j purchase = new j(params.details.d(), UUID.randomUUID().toString());
            synchronized (OWNED) {
                OWNED.add(purchase);
            }
            result = new f(OK, "");
            purchases = new ArrayList<>();
            purchases.add(purchase);
        } else {
            result = new f(USER_CANCELED, "User canceled");
            purchases = null;
        }
        Log.d("Billing", "purchase flow " + params.details.d() + ": " + (purchases != null ? "paid" : "unpaid, cancelled"));
        mainThread.post(() -> purchasesListener.a(result, purchases));
        return new f(OK, "");
    }

    public void a(final g params, final h listener) {
        int code = ITEM_NOT_OWNED;
        synchronized (OWNED) {
            for (Iterator<j> it = OWNED.iterator(); it.hasNext(); ) {
                if (it.next().c().equals(params.token)) {
                    it.remove();
                    code = OK;
                    break;
                }
            }
        }
        final f result = new f(code, "");
        mainThread.post(() -> listener.a(result, params.token));
    }

    private static List<l> readCatalogue() {
        List<l> catalogue = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                b_2.class.getResourceAsStream("catalogue.txt"), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3) {
                    catalogue.add(new l(fields[0], Long.parseLong(fields[1]), fields[2]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.txt", e);
        }
        return catalogue;
    }
}
