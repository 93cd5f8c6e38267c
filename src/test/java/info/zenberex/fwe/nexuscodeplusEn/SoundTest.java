/*
 * Tests of BGM and voice playback driven through the page's playBgm and playVoice calls. They
 * check the activity's MediaPlayer fields through the lifecycle and after a missing file has been
 * downloaded.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AppTestBase {

    @Test
    public void bgmLoopsPausesWithTheAppAndStops() throws Exception {
        MainActivity activity = startInRegion();
        Launcher.page(activity, "playBgm", "play", "bgm_title.wav");
        MediaPlayer bgm = activity.bgmPlayer;
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());

        // Playing the same name again keeps the same player rather than starting a new one.
        Launcher.page(activity, "playBgm", "play", "bgm_title.wav");
        assertSame(bgm, activity.bgmPlayer);
        // The BGM follows the activity: it pauses on pause and plays again on resume.
        Launcher.controller.pause();
        assertFalse(bgm.isPlaying());
        Launcher.controller.resume();
        assertTrue(bgm.isPlaying());

        Launcher.controller.pause();
        // A different name, even while paused, releases the old player, which the shadow reports
        // as END.
        Launcher.page(activity, "playBgm", "play", "voice_hello.wav");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());

        // "stop" with no name releases the player and clears the field.
        Launcher.page(activity, "playBgm", "stop", null);
        assertNull(activity.bgmPlayer);
    }

    @Test
    public void voiceNotYetDownloadedIsDownloadedThenPlayed() throws Exception {
        MainActivity activity = startInRegion();
        // The file is deleted so that playVoice has to download it from the server before it can
        // play.
        activity.deleteFile("voice_hello.wav");

        Launcher.page(activity, "playVoice", "play", "voice_hello.wav");
        assertTrue(activity.getFileStreamPath("voice_hello.wav").exists());
        assertTrue(activity.voicePlayer.isPlaying());
        assertFalse(activity.voicePlayer.isLooping());
    }
}
