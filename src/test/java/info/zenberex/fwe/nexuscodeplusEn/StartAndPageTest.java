/*
 * Tests of the first start, the region choice with its downloads, and the game page's headers,
 * loading view and cookies. They use the real game server and look at what the WebView loaded.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.android.billingclient.api.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndPageTest extends AppTestBase {

    @Test
    public void firstStartShowsRegionPage() throws Exception {
        MainActivity activity = Launcher.start();

        // With no region stored yet, the local region page is loaded and no loading view is shown.
        assertEquals("file:///android_asset/html/select_region.html", loadedUrl(activity));
        assertFalse(loadingShown(activity));
        // The app headers are in place before any game page loads.
        assertEquals("gl", activity.webViewClient.headers.get("X-NOVEL-APPLICATION"));
        assertEquals("1", activity.webViewClient.headers.get("X-APPLICATION-VERSION"));
    }

    @Test
    public void choosingRegionStartsServicesDownloadsSoundsAndIsKept() throws Exception {
        MainActivity activity = startInRegion();

        assertEquals("EN", AppUtil.getRegion());
        assertTrue(logged("Tapjoy SDK connected"));
        assertTrue(logged("startTracking"));
        // The downloaded BGM must have the full length of the server's file.
        assertEquals(1644, activity.getFileStreamPath("bgm_title.wav").length());
        assertTrue(activity.getFileStreamPath("voice_hello.wav").exists());
        assertEquals(AppUtil.getBaseUrl() + "game/top/index", loadedUrl(activity));
        assertEquals("gl", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));

        // The region survives the restart, so the region page is never loaded again.
        activity = Launcher.restart();
        assertEquals(AppUtil.getBaseUrl() + "game/top/index", loadedUrl(activity));
        assertFalse(Launcher.seen.contains("file:///android_asset/html/select_region.html"));
    }

    @Test
    public void failedSoundDownloadLeavesTopPageUnloaded() throws Exception {
        // With the server stopped, the file list fails, so the top page is never loaded and no
        // file is left behind.
        server.stop();
        MainActivity activity = startInRegion();

        assertFalse(Launcher.seen.contains(AppUtil.getBaseUrl() + "game/top/index"));
        assertEquals(0, activity.fileList().length);
    }

    @Test
    public void gamePageKeepsHeadersShowsLoadingAndSharesItsCookies() throws Exception {
        MainActivity activity = startInRegion();
        String url = AppUtil.getBaseUrl() + "game/mypage/index";

        // A base-URL link is taken over by the client and reloaded with the app headers.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, url));
        assertEquals(url, loadedUrl(activity));
        assertEquals("gl", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));
        activity.webViewClient.onPageStarted(activity.webView, url, null);
        assertTrue(loadingShown(activity));
        // Sets the cookie for the page URL, so that onPageFinished copies it into the client's
        // cookies.
        CookieManager.getInstance().setCookie(url, "sid=page1");
        activity.webViewClient.onPageFinished(activity.webView, url);
        assertFalse(loadingShown(activity));

        b_2.payNextPurchase();
        Launcher.page(activity, "beginPurchase", "gem_pack_small", "7");
        // The shop callback's Cookie header carries the cookie taken from the page.
        assertTrue(server.received.get("game/shop/callback").contains("Cookie: sid=page1;"));

        b_2.payNextPurchase();
        Launcher.page(activity, "beginPurchase", "gem_pack_small", "8");
        // After the second purchase, the header must also hold a UUID-form session cookie, with
        // sid before or after it.
        assertTrue(server.received.get("game/shop/callback")
                .matches("(?s).*\nCookie: (sid=page1;)?session=[-0-9a-f]{36};(sid=page1;)?\n.*"));
    }
}
