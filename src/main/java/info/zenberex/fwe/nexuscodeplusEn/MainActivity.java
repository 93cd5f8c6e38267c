/*
 * Hosts a WebView game shell that loads pages from AppUtil's base URL with a fixed set of request
 * headers and exposes a JavaScriptInterface to page script under the name android. Startup runs in
 * order: onCreate builds billing, headers, cookies and the WebView, then either shows the local
 * region-select page or calls initAdServices. initAdServices connects Tapjoy and AppsFlyer once,
 * prepares the rewarded video ad, downloads sound files and then loads the top page. Purchases
 * flow through beginPurchase, startPurchase, the billing listener a(f, List<j>),
 * savePurchaseBackup, handlePurchase and checkPaymentServer, which posts to the server on a worker
 * thread. Worker-thread results return to the UI through handler or webView.post, and the shared
 * state includes requestHeaders, webViewClient.cookies, openSocialId and currentRewardAd.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity
        implements TJPlacementListener, RewardedVideoAdListener, k{

    /**
     * Built once in onCreate and handed, as the same map, to webViewClient and
     * JavaScriptInterface; every page load and native HTTP request in this class copies its
     * entries into the request.
     */
    private HashMap<String,String> requestHeaders;
    public WebView webView = null;
    /**
     * Set in onCreate; startPurchase launches the billing flow with this static reference rather
     * than with the enclosing instance.
     */
    static Activity activityInstance;
    private LoadingView loadingView;
    private SharedPreferences userPrefs;
    private com.android.billingclient.api.b_2 billingClient;
    public MainWebViewClient webViewClient = new MainWebViewClient();
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Name of the file the BGM player was opened with, or "" when none; playBgm returns early when
     * asked for this same name again.
     */
    String currentBgm = "";
    /**
     * Name of the voice file now loaded; cleared on completion and in stopVoice, so the same name
     * can be played again after it ends.
     */
    String currentVoice = "";
    /**
     * Loaded from preferences in onCreate, or captured once from an X-Open-Social-Id response
     * header; passed to Tapjoy as the user id.
     */
    String openSocialId = "";
    /**
     * Set by beginPurchase; savePurchaseBackup stores it so checkPaymentServer can send it with
     * the receipt.
     */
    String paymentId;
    String productId;
    /**
     * Inserted as it stands between the parentheses of the admob.get script in callJsAdGetter; if
     * it is null the script reads "(null)".
     */
    String adArgument;
    /**
     * True only when pauseAudio paused a playing player, so resumeAudio restarts just those and
     * never one that was stopped or had finished.
     */
    boolean bgmPaused;
    boolean voicePaused;
    MediaPlayer bgmPlayer;
    MediaPlayer voicePlayer;
    /**
     * Created when the activity is constructed, which happens on the main thread, so Runnables
     * posted here run where the WebView and views may be touched.
     */
    final Handler handler = new Handler();
    CookieManager cookieManager;
    /**
     * requestId (region + "_" + network) of the rewarded ad being loaded or shown; cleared when
     * the ad closes, rewards or fails to load, so the next showAdButton loads again.
     */
    String currentRewardAd = "";
    /**
     * Compared with currentRewardAd in onRewardedVideoAdLoaded; the show script runs only when the
     * two are equal.
     */
    String requestedRewardAd = "";
    /**
     * Product list parsed from the server: keys are the SKUs queried from billing, and values are
     * written unquoted into the page's setPrice call.
     */
    HashMap<String,String> skuPrices;
    TJPlacement placement;

    /**
     * Guards the one-time SDK setup in initAdServices; later calls only request a Tapjoy
     * placement.
     */
    boolean servicesInitialized = false;

    /**
     * Pauses only players that are playing and marks them, so a later resume does not restart a
     * player the page had left idle.
     */
    private void pauseAudio(){
        if(bgmPlayer != null &&  bgmPlayer.isPlaying()){
            bgmPlayer.pause();
            bgmPaused = true;
        }
        if(voicePlayer != null && voicePlayer.isPlaying()){
            voicePlayer.pause();
            voicePaused = true;
        }
    }
    /**
     * Counterpart of pauseAudio, called from onResume and after a rewarded video closes or
     * rewards.
     */
    private void resumeAudio(){
        if(bgmPlayer != null &&  bgmPaused ) {
            bgmPlayer.start();
            bgmPaused = false;
        }
        if(voicePlayer != null && voicePaused){
            voicePlayer.start();
            voicePaused = false;
        }
    }

    /**
     * A released MediaPlayer cannot be reused, so the field is nulled and currentBgm cleared;
     * playBgm then builds a new player even for the same name.
     */
    private void stopBgm(){
        if(bgmPlayer != null){
            if(bgmPlayer.isPlaying()) bgmPlayer.stop();
            bgmPlayer.reset();
            bgmPlayer.release();
            bgmPlayer = null;
            currentBgm = "";
            bgmPaused = false;
        }
    }

    private void stopVoice(){
        if(voicePlayer != null){
            if(voicePlayer.isPlaying()) voicePlayer.stop();
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
            currentVoice = "";
            voicePaused = false;
        }
    }

    /**
     * Joins each cookie as key=value followed by ';', e.g. {sid=1, lang=en} gives "sid=1;lang=en;"
     * (HashMap order, so not fixed).
     */
    public String buildCookieString(){
        StringBuilder cookieValue = new StringBuilder();
        for( Map.Entry<String,String> ent : webViewClient.cookies.entrySet() ) {
            cookieValue.append(ent.getKey() + "=" + ent.getValue() + ";");
        }
        AppUtil.logDebug("Cookie読出 : "+cookieValue.toString());
        return cookieValue.toString();
    }

    /**
     * Local asset page shown from onCreate when no region is stored yet; initAdServices is not run
     * in that case.
     */
    void showRegionSelect(){
        if (webView != null) {
            webView.loadUrl("file:///android_asset/html/select_region.html");
        }
    }

    /**
     * Requests only after Tapjoy reports a connection; the outcome comes back through
     * onRequestSuccess, onRequestFailure and onContentReady on this activity.
     */
    void requestTapjoyPlacement(){
        if(Tapjoy.isConnected()) {
            AppUtil.logDebug("--- Get Placement --");
            placement = Tapjoy.getPlacement(AppUtil.tapjoyPlacementName, this);
            // Request content for the current placement.
            placement.requestContent();
        }
    }

    /**
     * The connection is asynchronous; success calls onTapjoyConnected, which sets the user id and
     * then requests the placement.
     */
    void connectTapjoy(){
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // Sets the Google Cloud Messaging sender id used for push notifications.
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");

        Tapjoy.connect(this.getApplicationContext(),
                "YOUR_TAPJOY_SDK_KEY",
                connectFlags, new TJConnectListener()
                {
                    @Override
                    public void onConnectFailure()
                    {
                        onTapjoyConnectFailed();
                    }
                    @Override
                    public void onConnectSuccess()
                    {
                        onTapjoyConnected();
                    }
                });
    }

    /**
     * Builds the client once, registering this activity as the k listener that receives purchase
     * updates in a(f, List<j>).
     */
    void initBilling(){
        if(this.billingClient == null) {
            com.android.billingclient.api.b_2.a_2 billingClientBuilder
                    = com.android.billingclient.api.b_2.a(MainActivity.this);
            billingClientBuilder.a(this);
            billingClientBuilder.b();
            this.billingClient = billingClientBuilder.a();
        }

        // Starts a connection only when a() reports false, so repeat calls do not reconnect; once
        // the callback sees b() == 0 it queries "inapp" and runs every returned j through
        // handlePurchase, the same server check used for new purchases.
        if(!this.billingClient.a()) {
            this.billingClient.a(new com.android.billingclient.api.d_2() {
                @Override
                public void a(f billingResult) {
                    if (billingResult.b() == 0) {
                        j.a_2 purchaseResult = billingClient.a("inapp");
                        if (purchaseResult != null) {
                            for (j purchase : purchaseResult.a()) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                }

                @Override
                public void a() {
                }
            });
        }
    }

    public void onTapjoyConnectFailed(){
        AppUtil.logError("Tapjoy SDK connect fail");
    }

    /**
     * Called from the Tapjoy connect listener. Tapjoy needs the current activity for showing
     * content, and the placement request waits on the user id being set.
     */
    public void onTapjoyConnected()
    {
        AppUtil.logDebug("Tapjoy SDK connected");
        Tapjoy.setActivity(this);

        // openSocialId is null until preferences or a response header supply it; then setUserId
        // also requests the placement.
        if(openSocialId != null){
            setUserId(openSocialId);
        }
    }

    /**
     * Reads the productId field, so beginPurchase must set it first. Queries details for that
     * single SKU and launches the billing flow with the first l returned; the result arrives later
     * in a(f, List<j>).
     */
    protected void startPurchase(){
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        m.a_2 params = m.d();
        params.a(skuList);
        params.a("inapp");
        billingClient.a(params.a(),
                new n(){
                    @Override
                    public void a(f responseCode,
                                             List<l> skuDetailsList) {
                        // Process the result.
                        if(responseCode.b() == 0 && skuDetailsList != null){
                            AppUtil.logDebug("SkuDetailsが取得できた");
                            e_2.a_2 purchaseParams =
                                    e_2.j();
                            purchaseParams.a(skuDetailsList.get(0));
                            e_2 params = purchaseParams.a();
                            billingClient.a(activityInstance,params);

                        }else{
                            AppUtil.logDebug("SkuDetailsが取得失敗 :"+responseCode.a());
                        }
                    }
                });
    }

    @Override
    public void onClick(TJPlacement placement) {

    }

    /**
     * Requests content again as soon as content is dismissed, so the next showAdButton or
     * hideAdAndShow finds the placement ready.
     */
    @Override
    public void onContentDismiss(TJPlacement placement) {
        AppUtil.logDebug("onContentDismiss for placement " + placement.getName());
        placement.requestContent();
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        AppUtil.logDebug("onContentReady for placement " + placement.getName());
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        AppUtil.logDebug("onContentShow for placement " + placement.getName());
    }

    /**
     * Order matters: headers and the client are wired before any URL is loaded, and
     * initAdServices, which ends by loading the top page, runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityInstance = this;
        AppUtil.attach(this);

        // Billing starts early so pending purchases are checked even before a page is loaded.
        initBilling();

        //プリファレンス取得
        userPrefs = getSharedPreferences("user_pref",MODE_PRIVATE);
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-NOVEL-APPLICATION",  "gl");
        // Sent so the server sees the installed versionCode; getVersionCode returns 0 if the
        // package lookup fails.
        requestHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));
        openSocialId = userPrefs.getString("X-Open-Social-Id", null);
        // The social id header is added only when one was saved in an earlier session.
        if (openSocialId != null) {
            requestHeaders.put("X-Open-Social-Id", openSocialId);
        }
        webViewClient.headers = requestHeaders;
        webViewClient.activity = this;

        webView = findViewById(R.id.mainWebView);
        // Hardware layer rendering for the game page.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);


        // Cookies are accepted for third parties and for file: pages, since the region select page
        // is loaded from a file: asset.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.flush();

        webView.setWebViewClient(webViewClient);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes the activity, the WebView and the same header map to page script as
        // window.android.
        JavaScriptInterface jsi = new JavaScriptInterface(this, webView, requestHeaders);
        webView.addJavascriptInterface(jsi,"android");

        // Hides the loading overlay; the first call also looks up the view and attaches its touch
        // blocker.
        setLoadingVisible(false);

        SharedPreferences.Editor editor = userPrefs.edit();
        // A throwaway WebView is used only to read the default user-agent string, saved as
        // USER-AGENT so native requests in checkPaymentServer and fetchProductList send the same
        // agent as the page.
        WebView mywebview = new WebView(this);
        editor.putString("USER-AGENT", mywebview.getSettings().getUserAgentString());
        editor.apply();

        FirebaseAnalytics.getInstance(this);

        // Ad services and the first download wait until a region is chosen; otherwise the region
        // select page is shown instead.
        if(AppUtil.isRegionSelected()){
            initAdServices();
        }else {
            showRegionSelect();
        }
    }

    /**
     * Frees the WebView, the ad instance and both media players; the players are released through
     * stopBgm and stopVoice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView != null) {
            webView.destroy();
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        stopBgm();
        stopVoice();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * The WebView, the rewarded ad and the audio are paused together here and resumed together in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (rewardedVideoAd != null){
            rewardedVideoAd.pause(this);
        }
        pauseAudio();
    }

    /**
     * Brings the existing activity forward (CLEAR_TOP plus SINGLE_TOP reuse the instance on top
     * instead of starting a new one) before marking the request handled.
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Call the following method to let the Tapjoy SDK know that the purchase reward has been handled.
        request.completed();
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppUtil.logError("onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        AppUtil.logDebug("onRequestSuccess for placement " + placement.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( webView != null ) {
            webView.onResume();
        }
        if (rewardedVideoAd != null){
            rewardedVideoAd.resume(this);
        }
        resumeAudio();
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Call the following method to let the Tapjoy SDK know that the reward has been handled.
        request.completed();
    }

    /**
     * Hands the reward type to the page via admob.get<type>(adArgument), then clears
     * currentRewardAd so the next showAdButton loads a fresh ad.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        AppUtil.logDebug("onRewarded! currency: " + reward.getType() + "  amount: " +
                reward.getAmount());
        callJsAdGetter(reward.getType());
        currentRewardAd = "";
        resumeAudio();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AppUtil.logDebug("onRewardedVideoAdClosed");
        currentRewardAd = "";
        resumeAudio();
    }

    /**
     * Clearing currentRewardAd makes the next showAdButton for this network start a new load
     * instead of waiting on a failed one.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        AppUtil.logDebug("onRewardedVideoAdFailedToLoad: "+i);
        currentRewardAd = "";
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        AppUtil.logDebug("onRewardedVideoAdLeftApplication");
    }

    /**
     * Reached after loadRewardAd; with currentRewardAd "r_x" the script is tapjoy.r_xShow(), built
     * from the whole requestId, whereas showAdButton builds it from the network alone.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        AppUtil.logDebug("onRewardedVideoAdLoaded");
        if(requestedRewardAd.equals(currentRewardAd)) {
            final String script = "javascript:tapjoy." + currentRewardAd + "Show();";
            // evaluateJavascript must run on the WebView's thread, so the call is posted to it
            // rather than made from the SDK callback.
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppUtil.logDebug("return:"+s);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AppUtil.logDebug("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoCompleted() {
        AppUtil.logDebug("onRewarded! complete:");
    }

    /**
     * Audio is paused while the video plays; onRewardedVideoAdClosed and onRewarded resume it.
     */
    @Override
    public void onRewardedVideoStarted() {
        AppUtil.logDebug("onRewardedVideoStarted");
        pauseAudio();
    }

    /**
     * Tapjoy and AppUtil are told about start and stop so they can track the session; onStop
     * forwards only to Tapjoy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Tapjoy.onActivityStart(this);
        AppUtil.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    /**
     * Called from the payment worker thread. Each Set-Cookie value is cut at the first ';' and
     * split at the first '=', e.g. "sid=a=b; Path=/" stores sid -> "a=b".
     */
    public void handleResponseHeaders(Map<String, List<String>> headers) {
        AppUtil.logDebug("ヘッダー: " + headers);
        if (headers.containsKey("Set-Cookie")) {
            List<String> cookieList = headers.get("Set-Cookie");
            if (cookieList != null) {
                if (webViewClient.cookies == null) {
                    webViewClient.cookies = new HashMap<String, String>();
                }
            }
            for (String cookieStr : cookieList) {
                String[] vals = cookieStr.split(";")[0].split("=", 2);
                webViewClient.cookies.put(vals[0], vals[1]);
            }
        }
        // The social id is captured only once and saved to preferences; requestHeaders is left
        // unchanged here, and onCreate adds the saved value on the next start.
        if (openSocialId == null) {
            if (headers.containsKey("X-Open-Social-Id")) {
                openSocialId = headers.get("X-Open-Social-Id").get(0);
                //プリファレンス取得
                SharedPreferences userPrefs = getSharedPreferences("user_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putString("X-Open-Social-Id", openSocialId);
                editor.apply();
            }
        }
    }

    /**
     * Entry point for a purchase: both ids are stored in fields first, because startPurchase and
     * the later savePurchaseBackup read them from there.
     */
    public void beginPurchase(String productId, String paymentId){
        AppUtil.logDebug("購入処理スタート product_id: "+productId+" ,  payment_id: "+paymentId);
        this.productId = productId;
        this.paymentId = paymentId;
        startPurchase();
    }

    /**
     * Always hides the page's ad button first, then shows content only if the matching ad is
     * ready; if neither branch matches, nothing is shown.
     */
    public void hideAdAndShow(String network){
        //hide button
        webView.post(new Runnable(){
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:tapjoy.hide();", new ValueCallback<String>() {
                     @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:"+s);
                    }
                });
            }
        });
        AppUtil.logDebug("adButton hide");
        //show ad
        final String requestId = AppUtil.getRegion() + "_" + network;
        if(requestId.equals(AppUtil.tapjoyPlacementName)){
            //Tapjoy
            if (placement.isContentAvailable() && placement.isContentReady()) {
                // Display content to the end user.
                placement.showContent();
            }
        }else if(requestId.equals(currentRewardAd)){
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            }
        }
    }

    /**
     * AppUtil.setupRegion runs on every call; the Tapjoy and AppsFlyer setup runs once, guarded by
     * servicesInitialized.
     */
    void initAdServices(){
        AppUtil.setupRegion();
        if(!servicesInitialized) {
            servicesInitialized = true;
            connectTapjoy();

            // AppsFlyer is told not to collect IMEI and is given the ANDROID_ID value instead.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppUtil.logDebug("androidId:" + android_id);
            AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        AppUtil.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    AppUtil.logDebug("[AppsFlyer] error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet()) {
                        AppUtil.logDebug("[AppsFlyer] attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    AppUtil.logDebug("[AppsFlyer] error onAttributionFailure : " + errorMessage);
                }
            };

            // init registers the conversion listener and must come before startTracking, which
            // starts the session.
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        }else{
            // On later calls Tapjoy is already connected, so only a new placement is requested.
            requestTapjoyPlacement();
        }

        // MobileAds and the rewarded ad instance are set up on every call, and this activity is
        // re-registered as the ad listener.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        //ダウンロード処理
        HttpFileDownload httpfiledownload = new HttpFileDownload(this);
        httpfiledownload.setCallback(new HttpFileDownload.Callback() {
            @Override
            public void onFinished(Boolean result) {
                super.onFinished(result);
                AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");
                if (result) {
                    AppUtil.logDebug("サウンド読み込み成功");
                    loadTopPage();
                }else {
                    AppUtil.logDebug("サウンド読み込み失敗");
                }
            }
        }, requestHeaders);
        httpfiledownload.execute(AppUtil.getBaseUrl());

    }

    /**
     * Builds g from the purchase token string and sends the consume request; the listener reads
     * the result code but takes no action on it.
     */
    public void consumeProduct(final String receipt){
    //Serviceに消費依頼
        g.a_2 params =
                g.b();
        params.a(receipt);
        g consumeParams = params.a();

        h listener = new h() {
            @Override
            public void a(f responseCode, String purchaseToken) {
                responseCode.b();
            }
        };


        billingClient.a(consumeParams, listener);
    }

    /**
     * Reads UTF-8 lines and appends the platform line separator after each one, including the
     * last, e.g. "a\nb" becomes "a" + sep + "b" + sep. On any exception it logs and returns "",
     * which fetchProductList treats as no content.
     */
    public String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line = reader.readLine();
            String lineSeparator = System.getProperty("line.separator");
            while (line != null) {
                sb.append(line);
                sb.append(lineSeparator);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (IOException e) {
            AppUtil.logError("IOException　" + e.toString());
        } catch (Exception e) {
            AppUtil.logError("Exception　" + e.toString());
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Builds admob.get<currency>(<adArgument>), e.g. currency "Coin" and adArgument "3" give
     * "javascript:admob.getCoin(3)"; both values are inserted as they stand.
     */
    void callJsAdGetter(String currency){
        final String script = "javascript:admob.get"+currency+"("+adArgument+")";
        AppUtil.logDebug(script);
        AppUtil.logDebug(currentRewardAd);
        webView.post(new Runnable(){
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:"+s);
                    }
                });
            }
        });

    }

    /**
     * Setting the Tapjoy user id is followed by a placement request so content is fetched for that
     * user.
     */
    public void setUserId(String id){
        openSocialId = id;
        Tapjoy.setUserID(openSocialId);
        requestTapjoyPlacement();
    }

    /**
     * Only b() == 1 goes on to the server check; every other value is read and ignored.
     */
    void handlePurchase(j purchase) {
        // 1: purchased
        if (purchase.b() == 1) {
            checkPaymentServer(purchase);
        }
        else {
            purchase.b();
        }
    }

    // 購入情報をバックアップ保存
    private Map<String, String> savePurchaseBackup(j purchase){
        Map<String, String> savePurchaseData = new HashMap<>();
        savePurchaseData.put("paymentId",paymentId);
        savePurchaseData.put("productId",purchase.e());
        Gson gson = new Gson();
        String savePurchaseJson = gson.toJson(savePurchaseData);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("PAYMENT_BACKUP", savePurchaseJson);
        editor.apply();
        return savePurchaseData;
    }

    //purchase レシートチェック＆ステータスチェック
    private void checkPaymentServer(final j purchase) {

        final Gson gson = new Gson();

        // Parsed as a raw Map; the JSON string values come back as Strings, matching how
        // savePurchaseBackup wrote them.
        Map<String,String> savePurchaseData = gson.fromJson( userPrefs.getString("PAYMENT_BACKUP",null), Map.class );
        if( savePurchaseData != null  && purchase.e().equals(savePurchaseData.get("productId"))) {
            final String receipt = purchase.c();
            final  String paymentId = savePurchaseData.get("paymentId");

            // Form body with the values joined as they stand, e.g. token T and payment P give
            // "receipt=T&paymentId=P&status=2".
            final String postParamsStr = "receipt=" + receipt + "&paymentId=" + paymentId +"&status=2";
            final String url = AppUtil.getBaseUrl()+"game/shop/callback";

            // Network I/O is not allowed on the main thread on Android, so the POST runs on a new
            // thread and UI work is posted back through handler.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        AppUtil.logDebug("PaymentServerCheck: " + url);
                        AppUtil.logDebug("Post params: " + postParamsStr);

                        // Same headers, cookies and user agent as the WebView uses, so the server
                        // sees the same session.
                        for (String headName : requestHeaders.keySet()) {
                            connection.addRequestProperty(headName, requestHeaders.get(headName));
                        }

                        connection.addRequestProperty("Cookie",webViewClient.getCookieString());
                        connection.setRequestProperty("User-Agent", userPrefs.getString("USER-AGENT",null));
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        connection.connect();
                        final PrintStream printStream = new PrintStream(connection.getOutputStream());
                        printStream.print(postParamsStr);
                        printStream.close();

                        // Response headers may carry new cookies and the social id, so they are
                        // processed before the status is checked.
                        handleResponseHeaders(connection.getHeaderFields());
                        // Success depends on a response header named Status equal to "200", not on
                        // the HTTP response code.
                        String status = connection.getHeaderField("Status");
                        if (status.equals("200")){
                            // 購入状態による処理
                            if (purchase.b() == 1 || purchase.b() == 2) {
                                // 消費型商品の消費処理
                                consumeProduct(purchase.c());
                            }
                            //analytics
                            try {
                                List<String> skuList = new ArrayList<> ();
                                skuList.add(purchase.e());
                                m.a_2 params = m.d();
                                params.a(skuList);
                                params.a("inapp");
                                billingClient.a(params.a(),
                                        new n(){
                                            @Override
                                            public void a(f responseCode,List<l> skuDetailsList) {
                                                // Process the result.
                                                if(responseCode.b() == 0 && skuDetailsList != null){
                                                    l skuDetail = skuDetailsList.get(0);
                                                    long microPrice=  skuDetail.a();
                                                    // Whole-unit revenue by integer division of the
                                                    // micro price, e.g. 1990000 becomes 1, so the
                                                    // fraction is dropped.
                                                    long price = microPrice / 1000000;
                                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                                    eventValue.put("af_content_id",skuDetail.d());
                                                    eventValue.put("af_content_type",skuDetail.e());
                                                    eventValue.put("af_revenue",price);
                                                    eventValue.put("af_currency",skuDetail.c());
                                                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
                                                }else{
                                                    AppUtil.logDebug("SkuDetailsが取得失敗 :"+responseCode.a());
                                                }
                                            }
                                        });
                            }catch (NullPointerException e){
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The backup is cleared and the finish page loaded on the main thread,
                            // because the WebView must not be touched from this worker.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //SharePreferenceをクリア
                                    SharedPreferences.Editor editor = userPrefs.edit();
                                    // The backup is read again before removal, so nothing is
                                    // removed when it is already gone.
                                    Map<String,String> savePurchaseData = gson.fromJson( userPrefs.getString("PAYMENT_BACKUP",null), Map.class );
                                    if( savePurchaseData != null ){
                                        editor.remove("PAYMENT_BACKUP");
                                        editor.apply();
                                    }
                                    final String url = AppUtil.getBaseUrl()+"game/shop/buyfinish";
                                    webView.loadUrl(url,requestHeaders);
                                }
                            });

                        }else{
                            AppUtil.logError("レシート認証エラー: "+status);
                            // On a non-200 status the backup is kept and the page returns to the
                            // top.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTopPage();
                                }
                            });
                        }
                        connection.disconnect();

                    }catch (MalformedURLException e){
                        AppUtil.logError("MalformedURLException　"+ e.toString());
                    }catch (ProtocolException e){
                        AppUtil.logError("ProtocolException　"+ e.toString());
                    }catch (IOException e) {
                        AppUtil.logError("IOException　"+ e.toString());
                    }catch (Exception e) {
                        AppUtil.logError("Exception　"+ e.toString());
                    }
                }
            }).start();
        }else{
            AppUtil.logError("PaymentServerCheckError: purchase.getSku() = "+purchase.e());
            if(savePurchaseData != null){
                AppUtil.logError("savePurchaseData.get(\"productId\") =" + savePurchaseData.get("productId"));
            }
        }
    }

    // リスナー
    @Override
    public void a(f billingResult, List<j> list) {
        if (billingResult.b() == 0
                && list != null) {
            for (j purchase : list) {
                savePurchaseBackup(purchase);
                handlePurchase(purchase);
            }
        } else {
            billingResult.b();
        }
    }


    /**
     * Loads the top page with the shared headers; used after the startup download and after a
     * failed receipt check.
     */
    public void loadTopPage() {
        if( webView != null ){
            String url = AppUtil.getBaseUrl()+ "game/top/index";
            webView.loadUrl(url,requestHeaders);
        }
    }

    /**
     * Looks up the overlay on first use and makes it consume every touch. Each call hides the
     * view, sets the animation image, and shows it again only when show is true and the animation
     * was not already running.
     */
    public void setLoadingVisible(boolean show){
        if (loadingView == null){
            loadingView = findViewById(R.id.loadingView);
            loadingView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        loadingView.setVisibility(View.GONE);
        loadingView.setImageResource(R.drawable.animation_loading_en);
        AnimationDrawable animation = (AnimationDrawable) loadingView.getDrawable();
        boolean isAnimating = animation.isRunning();
        if (show && !isAnimating){
            animation.start();
            loadingView.setVisibility(View.VISIBLE);
        }
        if (!show && isAnimating){
            animation.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Only "play" and "stop" do anything. A name equal to currentVoice returns at once, so a voice
     * still playing is not restarted; for any other name the old voice is released first.
     */
    public void playVoice(final String mode , final String name){
        if(mode.equals("play")) {
            if(currentVoice.equals(name)){
                return;
            }
            stopVoice();
            if(name == null) {
                AppUtil.logError("エラー：ファイル名がない");
                return;
            }
            try {
                // Opens the file from app-private storage; a missing file leads to the
                // FileNotFoundException branch below, which downloads the sounds.
                FileInputStream fis = openFileInput(name);
                voicePlayer = new MediaPlayer();
                voicePlayer.setDataSource(fis.getFD());
                fis.close();
                // Lets the hardware volume keys adjust the music stream that these players use.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                voicePlayer.setLooping(false);
                voicePlayer.prepare();
                voicePlayer.start();
                currentVoice = name;
                voicePaused = false;
                voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        AppUtil.logDebug("再生終了");
                        // Clears the name when the voice ends so the same voice can be played
                        // again later.
                        currentVoice = "";
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                voicePlayer = null;
                //サウンド必要分DL
                HttpFileDownload httpfiledownload = new HttpFileDownload(this);
                httpfiledownload.setCallback(new HttpFileDownload.Callback() {
                    @Override
                    public void onFinished(Boolean result) {
                        super.onFinished(result);
                        AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");
                        if (result) {
                            AppUtil.logDebug("サウンド読み込み成功");
                            if(getFileStreamPath(name).exists()) {
                                playVoice(mode, name);
                            }
                        }else {
                            AppUtil.logDebug("サウンド読み込み失敗");
                        }
                    }
                },requestHeaders);
                httpfiledownload.execute(AppUtil.getBaseUrl());

            } catch (IOException e) {
                AppUtil.logError("Voice再生エラー");
                e.printStackTrace();
            }
        }else if (mode.equals("stop")){
            stopVoice();
        }
    }

    /**
     * Same flow as playVoice, but the player loops, so currentBgm stays set until stopBgm or a
     * different name replaces it.
     */
    public void playBgm(final String mode, final String name){
        if(mode.equals("play")) {
            if(currentBgm.equals(name)){
                return;
            }
            stopBgm();
            if(name == null) {
                AppUtil.logError("エラー：ファイル名がない");
                return;
            }
            try {
                FileInputStream fis = openFileInput(name);
                bgmPlayer = new MediaPlayer();
                bgmPlayer.setDataSource(fis.getFD());
                fis.close();
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                bgmPlayer.setLooping(true);
                bgmPlayer.prepare();
                bgmPlayer.start();
                currentBgm = name;
                bgmPaused = false;
                bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        AppUtil.logDebug("再生終了");
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bgmPlayer = null;
                //サウンド必要分DL
                HttpFileDownload httpfiledownload = new HttpFileDownload(this);
                httpfiledownload.setCallback(new HttpFileDownload.Callback() {
                    @Override
                    public void onFinished(Boolean result) {
                        super.onFinished(result);
                        AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");
                        if (result) {
                            AppUtil.logDebug("サウンド読み込み成功");
                            if(getFileStreamPath(name).exists()) {
                                playBgm(mode, name);
                            }
                        }else {
                            AppUtil.logDebug("サウンド読み込み失敗");
                        }
                    }
                },requestHeaders);
                httpfiledownload.execute(AppUtil.getBaseUrl());

            } catch (IOException e) {
                AppUtil.logError("BGM再生エラー");
                e.printStackTrace();
            }


        }else if (mode.equals("stop")){
            stopBgm();
        }
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.logError(e.toString());
        }
        return versionCode;
    }

    /**
     * Shows the loading overlay, then on a worker thread GETs the product list, parses it as a
     * String-to-String map, queries billing for those keys and calls setPrice in the page for each
     * returned l.
     */
    public void fetchProductList(){
        setLoadingVisible(true);
        new Thread(new Runnable() {
            public void run() {
                URL file_url = null;
                String fileContent = "";
                HttpURLConnection connection = null;
                try {
                    String url = AppUtil.getBaseUrl() + "game/manageapi/productlist";
                    file_url = new URL(url);
                    connection =
                            (HttpURLConnection)file_url.openConnection();
                    for( String headName : requestHeaders.keySet() ) {
                        connection.addRequestProperty(headName, requestHeaders.get(headName));
                    }
                    connection.addRequestProperty("User-Agent", userPrefs.getString("USER-AGENT",null));
                    connection.connect();
                    // Only an HTTP 200 body is read; any other code leaves fileContent "" and ends
                    // with hiding the overlay.
                    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                        fileContent = readStream(connection.getInputStream());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if(fileContent.length() > 0){
                    AppUtil.logDebug("FileList: "+fileContent);
                    // Reset before parsing so a parse failure leaves null and falls through to
                    // hiding the overlay.
                    skuPrices = null;
                    try {

                        Type type=new TypeToken<HashMap<String,String>>(){}.getType();
                        skuPrices = new Gson().fromJson(fileContent, type);
                    }catch (JsonSyntaxException jse) {
                        AppUtil.logDebug("Json Convert Error: JsonSyntaxException");
                    }catch (JsonParseException jpe){
                        AppUtil.logDebug("Json Convert Error: JsonParseException");
                    }
                    if(skuPrices != null) {
                        ArrayList<String> skuList = new ArrayList<String>();
                        for (String key : skuPrices.keySet()) {
                            skuList.add(key);
                        }
                        m.a_2 params = m.d();
                        params.a(skuList);
                        params.a("inapp");
                        billingClient.a(params.a(),
                                new n(){
                                    @Override
                                    public void a(f responseCode,List<l> skuDetailsList) {
                                        // Process the result.
                                        if(responseCode.b() == 0 && skuDetailsList != null){
                                            AppUtil.logDebug("ストアアイテムの取得成功");
                                            for (final l skuDetail : skuDetailsList) {
                                                final String sku = skuDetail.d();
                                                final String price = skuDetail.b();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // E.g. skuPrices {"gem":"3"} and a store price
                                                        // "$0.99" give setPrice(3,'$0.99'); the map value is
                                                        // inserted without quotes.
                                                        webView.evaluateJavascript("javascript:setPrice(" + skuPrices.get(sku) + ",'" + price + "');",null);
                                                    }
                                                });
                                            }
                                        }else{
                                            AppUtil.logDebug("SkuDetailsが取得失敗 :"+responseCode.a());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setLoadingVisible(false);
                                                }
                                            });
                                        }
                                    }
                                });
                        // Returns without the final hide: on success the overlay stays visible,
                        // and only the failure branch above hides it.
                        return;
                    }

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                    }
                });

            }
        }).start();
    }
    /**
     * If the matching ad is ready, the page is told to show its button. Otherwise, for a name that
     * matches neither the placement nor currentRewardAd, a load starts and the button waits for
     * onRewardedVideoAdLoaded.
     */
    public void showAdButton(String network){
        boolean isSuccess = false;
        final String requestId = AppUtil.getRegion()+"_"+network;
        if(requestId.equals(AppUtil.tapjoyPlacementName)){
            if(placement.isContentAvailable() && placement.isContentReady()){
                isSuccess = true;
            }
        }else if(requestId.equals(currentRewardAd)){
            if (rewardedVideoAd.isLoaded()) {
                isSuccess = true;
            }
        }else {
            loadRewardAd(requestId);
        }
        if(isSuccess) {
            // The script uses the network name alone, e.g. network "x" gives tapjoy.xShow().
            final String script = "javascript:tapjoy." + network + "Show();";
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppUtil.logDebug("return:"+s);
                        }
                    });
                }
            });
            AppUtil.logDebug("adButton show");
        }
    }
    /**
     * Skips the load when the same ad is already loaded. currentRewardAd is set before loading so
     * later callbacks can be matched, and only names equal to firstRewardName or secondRewardName
     * load a unit; any other name is recorded but nothing loads.
     */
    private void loadRewardAd(String name){
        if(currentRewardAd.equals(name) && rewardedVideoAd.isLoaded()){
            return;
        }
        currentRewardAd = name;
        AppUtil.logDebug("startLoad RewardedVideoAd: "+currentRewardAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(name.equals(AppUtil.firstRewardName)){
            rewardedVideoAd.loadAd(AppUtil.firstRewardUnitId, adRequest);
        }else if(name.equals(AppUtil.secondRewardName)){
            rewardedVideoAd.loadAd(AppUtil.secondRewardUnitId, adRequest);
        }
    }
}
