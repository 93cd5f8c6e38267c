/*
 * Tests of the in-app purchase path against the billing stub and the game server. The stub's
 * catalogue supplies the prices, payNextPurchase() makes only the next flow paid, and
 * server.received holds the last request per path. An ownedPurchases count that is unchanged after
 * a paid flow means that the purchase was consumed.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.b_2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTestBase {

    private static int ownedPurchases(MainActivity activity) {
        // Builds a new client and reads the stub's shared owned list for "inapp". That list lives
        // in a static field, so it outlives activities.
        return b_2.a(activity).a().a("inapp").a().size();
    }

    @Test
    public void productListGetsStorePrices() throws Exception {
        MainActivity activity = startInRegion();
        Launcher.page(activity, "fetchProductList");

        assertTrue(Launcher.seen.contains("javascript:setPrice(101,'$1.99');"));
        assertTrue(Launcher.seen.contains("javascript:setPrice(102,'$9.99');"));
        // Fetching the prices leaves the loading view shown.
        assertTrue(loadingShown(activity));
    }

    @Test
    public void paidPurchaseIsCheckedConsumedAndFinished() throws Exception {
        MainActivity activity = startInRegion();
        int owned = ownedPurchases(activity);
        b_2.payNextPurchase();
        Launcher.page(activity, "beginPurchase", "gem_pack_large", "55");

        String request = server.received.get("game/shop/callback");
        // The callback POST must carry the app header and a body holding the stub's 36-character
        // UUID receipt, the payment id 55 and status=2.
        assertTrue(request.matches("(?s)POST .*X-NOVEL-APPLICATION: gl.*\n\nreceipt=[-0-9a-f]{36}&paymentId=55&status=2"));
        assertEquals(AppUtil.getBaseUrl() + "game/shop/buyfinish", loadedUrl(activity));
        // The count is back to its earlier value, so the paid purchase was consumed after the
        // server accepted it.
        assertEquals(owned, ownedPurchases(activity));
        assertTrue(logged("event af_purchase"));
        assertTrue(logged("af_revenue=9"));
        // Once the purchase is finished, no backup entry remains in user_pref.
        assertNull(activity.getSharedPreferences("user_pref", 0).getString("PAYMENT_BACKUP", null));

        activity = Launcher.restart();
        // The next start still sends an X-Open-Social-Id header.
        assertNotNull(activity.webViewClient.headers.get("X-Open-Social-Id"));
    }

    @Test
    public void unpaidOrRefusedPurchaseGrantsNothing() throws Exception {
        MainActivity activity = startInRegion();
        int owned = ownedPurchases(activity);
        // An unpaid flow reaches the listener as cancelled, and the server never receives a
        // callback.
        Launcher.page(activity, "beginPurchase", "gem_pack_small", "56");
        assertFalse(server.received.containsKey("game/shop/callback"));

        b_2.payNextPurchase();
        Launcher.seen.clear();
        // An empty payment id makes the server answer 400. The only page loaded afterwards is the
        // top page, and the purchase stays owned (owned + 1) because it was not consumed.
        Launcher.page(activity, "beginPurchase", "gem_pack_small", "");
        assertTrue(logged("レシート認証エラー: 400"));
        assertEquals(Arrays.asList(AppUtil.getBaseUrl() + "game/top/index"), Launcher.seen);
        assertEquals(owned + 1, ownedPurchases(activity));
    }

    @Test
    public void purchaseLeftUnfinishedIsFinishedAtNextStart() throws Exception {
        MainActivity activity = startInRegion();
        // The callback fails while the server is down. A new server is assigned to the field, so
        // @After stops it, and the restart sends the callback again.
        server.stop();
        b_2.payNextPurchase();
        Launcher.page(activity, "beginPurchase", "gem_pack_small", "57");

        server = Launcher.startServer();
        Launcher.restart();
        assertTrue(server.received.get("game/shop/callback").contains("paymentId=57"));
        assertTrue(Launcher.seen.contains(AppUtil.getBaseUrl() + "game/shop/buyfinish"));
    }
}
