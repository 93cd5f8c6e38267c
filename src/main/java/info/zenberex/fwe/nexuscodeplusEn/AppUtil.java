/*
 * Holds the application context and the chosen region for the rest of the app. attach() or
 * onActivityStart() must run first, because prefs() and getBaseUrl() both use the stored context.
 * The region is kept under "region" in the private "user_pref" preferences. setupRegion() turns
 * that region into the static placement names and unit ids that other classes read.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppUtil {
    private static final String TAG = "nexuscodeplus";
    /**
     * Stores the application context rather than the activity, so this static reference does not
     * keep a destroyed activity alive.
     */
    private static Context context;

    static String tapjoyPlacementName;
    static String firstRewardName;
    static String secondRewardName;
    static String firstRewardUnitId;
    static String secondRewardUnitId;

    static void attach(Activity activity) {
        context = activity.getApplicationContext();
    }

    static void onActivityStart(Activity activity) {
        attach(activity);
    }

    static void logDebug(String message) {
        Log.d(TAG, message);
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /**
     * True once setRegion has stored any value, whatever that value is.
     */
    static boolean isRegionSelected() {
        return prefs().contains("region");
    }

    static String getRegion() {
        return prefs().getString("region", "");
    }

    static void setRegion(String region) {
        prefs().edit().putString("region", region).apply();
    }

    // 地域ごとのTapjoyプレースメントとAdMob動画広告 (名前は getRegion() + "_" + network)
    static void setupRegion() {
        // Only the unit ids upper-case the region. A stored "en" gives "en_tapjoy" and
        // "en_video1", but "YOUR_EN_FIRST_REWARD_UNIT_ID".
        String region = getRegion();
        tapjoyPlacementName = region + "_tapjoy";
        firstRewardName = region + "_video1";
        secondRewardName = region + "_video2";
        firstRewardUnitId = "YOUR_" + region.toUpperCase() + "_FIRST_REWARD_UNIT_ID";
        secondRewardUnitId = "YOUR_" + region.toUpperCase() + "_SECOND_REWARD_UNIT_ID";
    }

    static String getBaseUrl() {
        return context.getString(R.string.base_url);
    }
}
