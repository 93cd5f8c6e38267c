/*
 * Robolectric tests of the ad calls from the page in region EN. They drive the "android" interface
 * through Launcher.page, then check the scripts the WebView evaluated (kept in Launcher.seen) and
 * the log output.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends AppTestBase {

    @Test
    public void tapjoyPlacementButtonAndContent() throws Exception {
        MainActivity activity = startInRegion();
        Launcher.page(activity, "setUserId", "777");
        assertTrue(logged("user 777"));

        // For Tapjoy, the button script uses the bare network name.
        Launcher.page(activity, "showAdButton", "tapjoy");
        assertTrue(Launcher.seen.contains("javascript:tapjoy.tapjoyShow();"));
        Launcher.page(activity, "hideAdAndShow", "tapjoy", "3");
        assertTrue(Launcher.seen.contains("javascript:tapjoy.hide();"));
        assertTrue(logged("onContentShow for placement EN_tapjoy"));
    }

    @Test
    public void rewardVideoLoadsShowsAndRewardsThePage() throws Exception {
        MainActivity activity = startInRegion();
        Launcher.page(activity, "playBgm", "play", "bgm_title.wav");

        // showAdButton is called twice for video1. After both calls, the region-prefixed script
        // and the bare-name script must each have been evaluated at some point since start.
        Launcher.page(activity, "showAdButton", "video1");
        assertTrue(Launcher.seen.contains("javascript:tapjoy.EN_video1Show();"));
        Launcher.page(activity, "showAdButton", "video1");
        assertTrue(Launcher.seen.contains("javascript:tapjoy.video1Show();"));

        Launcher.page(activity, "hideAdAndShow", "video1", "5");
        // The argument given to hideAdAndShow comes back in the reward script.
        assertTrue(Launcher.seen.contains("javascript:admob.getReward(5)"));
        assertTrue(logged("onRewardedVideoStarted"));
        // The BGM started before the ad must still be playing after the reward.
        assertTrue(activity.bgmPlayer.isPlaying());
    }
}
