/*
 * Each method only captures its arguments as finals and posts a Runnable, so the page's call
 * returns before any work happens. The posted calls then run one after another in the order the
 * page made them. Arguments the page leaves out arrive as null and are passed on unchanged.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

// ページのスクリプトから "android" として呼ばれ、UIスレッドで MainActivity に渡す
public class JavaScriptInterface {
    private final MainActivity activity;
    private final WebView webView;

    public JavaScriptInterface(MainActivity activity, WebView webView, HashMap<String, String> headers) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void selectRegion(final String region) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The region is saved before initAdServices runs, so any AppUtil.getRegion() call
                // made during it already sees the new value.
                AppUtil.setRegion(region);
                activity.initAdServices();
            }
        });
    }

    @JavascriptInterface
    public void playBgm(final String mode, final String name) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.playBgm(mode, name);
            }
        });
    }

    @JavascriptInterface
    public void playVoice(final String mode, final String name) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.playVoice(mode, name);
            }
        });
    }

    @JavascriptInterface
    public void fetchProductList() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.fetchProductList();
            }
        });
    }

    @JavascriptInterface
    public void beginPurchase(final String productId, final String paymentId) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.beginPurchase(productId, paymentId);
            }
        });
    }

    @JavascriptInterface
    public void showAdButton(final String network) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The name is built from the stored region. Region "EN" with network "video1"
                // gives "EN_video1", the same form as AppUtil.setupRegion's firstRewardName. It is
                // set before showAdButton runs.
                activity.requestedRewardAd = AppUtil.getRegion() + "_" + network;
                activity.showAdButton(network);
            }
        });
    }

    @JavascriptInterface
    public void hideAdAndShow(final String network, final String argument) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The argument is stored first so that hideAdAndShow can read it. AdTest passes
                // "5" and expects the page to get admob.getReward(5).
                activity.adArgument = argument;
                activity.hideAdAndShow(network);
            }
        });
    }

    @JavascriptInterface
    public void setUserId(final String id) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.setUserId(id);
            }
        });
    }
}
