// Stand-in for AppsFlyer's AppsFlyerLib: no attribution service here; it logs what it is given (tag AppsFlyer).
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectIMEI(boolean collect) {
        Log.d("AppsFlyer", "collectIMEI " + collect);
    }

    public void setAndroidIdData(String androidId) {
        Log.d("AppsFlyer", "androidId " + androidId);
    }

    /**
     * The listener is ignored in this stub, so no conversion data ever arrives, unlike AppsFlyer.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d("AppsFlyer", "init " + devKey);
        return this;
    }

    public void startTracking(Application application, String devKey) {
        Log.d("AppsFlyer", "startTracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "event " + eventName + " " + eventValues);
    }
}
