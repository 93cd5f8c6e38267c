/*
 * Controls navigation inside the WebView. Pages under the base URL are reloaded with the app's
 * headers, page start and finish turn the activity's loading view on and off, and each finished
 * page's cookies are copied into the cookies map. headers and activity must be assigned before the
 * WebView uses this client.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class MainWebViewClient extends WebViewClient {
    public HashMap<String, String> headers;
    public MainActivity activity;
    public HashMap<String, String> cookies = new HashMap<String, String>();

    // ゲームのページにはアプリのヘッダーを付けて読み込む
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load outside URLs itself, without the app's headers.
        if (!url.startsWith(AppUtil.getBaseUrl())) {
            return false;
        }
        view.loadUrl(url, headers);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.setLoadingVisible(true);
    }

    // ページのCookieをアプリのサーバー通信用に保持
    @Override
    public void onPageFinished(WebView view, String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            // "sid=page1; a=b=c" gives sid→"page1" and a→"b=c". The limit of 2 keeps any '='
            // inside a value, a pair with no '=' is dropped, and a later value for the same name
            // replaces the earlier one.
            for (String pair : cookie.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2) {
                    cookies.put(nameValue[0], nameValue[1]);
                }
            }
        }
        activity.setLoadingVisible(false);
    }

    public String getCookieString() {
        return activity.buildCookieString();
    }
}
