/*
 * run() is the manual entry point. It streams logs to stdout, starts the server and the activity,
 * then replays each non-blank line of the calls file through page() or restart(), printing
 * report() after each step. The tests reuse start(), restart(), page() and settle(). These share
 * the static controller and seen, so start() clears seen and replaces controller, and restart()
 * needs an earlier start().
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app under Robolectric, the host's part: the game server stand-in, MainActivity through its
 * lifecycle, then the page's calls from the file -Dpage.calls, one a line ("method arg ..." on the "android"
 * interface, or "restart"), printing what the app did after each. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * True only inside run(), so WebView traffic during the tests is not printed.
     */
    static boolean printing;
    /** The URLs loaded and the scripts evaluated since the last start, in order. */
    static final List<String> seen = new ArrayList<>();
    /**
     * Controller of the current activity. restart() uses it, and the tests use it to pause and
     * resume.
     */
    static ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        printing = true;
        // Sends Android Log output to stdout while running by hand.
        ShadowLog.stream = System.out;
        GameServer server = startServer();
        System.out.println("> start");
        MainActivity activity = start();
        report(activity);
        // The page.calls property must name a readable file. A line "playBgm play bgm_title.wav"
        // becomes page(activity, "playBgm", "play", "bgm_title.wav").
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page.calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Words are split on whitespace, so no argument can contain a space.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("restart")) {
                // restart returns a new activity, and later lines act on that one.
                activity = restart();
            } else {
                page(activity, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            report(activity);
        }
        server.stop();
    }

    private static void report(MainActivity activity) {
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("  last loaded: " + webView.getLastLoadedUrl() + " " + webView.getLastAdditionalHttpHeaders());
        System.out.println("  last javascript: " + webView.getLastEvaluatedJavascript());
        System.out.println("  loading view: " + (activity.findViewById(R.id.loadingView).isShown() ? "shown" : "hidden"));
        System.out.println("  bgm: " + playing(activity.bgmPlayer, activity.currentBgm)
                + ", voice: " + playing(activity.voicePlayer, activity.currentVoice));
        System.out.println("  files: " + Arrays.toString(activity.fileList()));
    }

    private static String playing(android.media.MediaPlayer player, String name) {
        // A player that was never created, or was released to null, reports "not playing".
        return player != null && player.isPlaying() ? "playing " + name : "not playing";
    }

    /** The game server stand-in, at the port of the app's base URL. */
    static GameServer startServer() throws Exception {
        // Only the port of base_url is used; URI.getPort gives -1 when the URL names no port.
        URI baseUrl = URI.create(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        return new GameServer(baseUrl.getPort());
    }

    /** Starts MainActivity through its lifecycle, as the device does, and lets its work finish. */
    static MainActivity start() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay. This lets the
        // shadow MediaPlayer prepare any downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        seen.clear();
        // setup() takes the activity through create, start, resume and visible, as a device launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    static MainActivity restart() throws Exception {
        // The old activity is paused, stopped and destroyed before a new one is built. Preferences
        // and files stay, because the application is the same within a test.
        controller.pause().stop().destroy();
        return start();
    }

    /**
     * Calls the page's interface "android" as the page's script does, then lets the work finish.
     * Arguments the call leaves out are passed as null, as JavaScript's undefined.
     */
    static void page(MainActivity activity, String method, String... args) throws Exception {
        // The object that the activity registered on its WebView under the name "android".
        Object android = shadowOf(activity.webView).getJavascriptInterface("android");
        for (Method candidate : android.getClass().getMethods()) {
            // The first public method with this name and at least as many parameters as arguments
            // is used. page(a, "playBgm", "stop") calls playBgm("stop", null).
            if (candidate.getName().equals(method) && candidate.getParameterCount() >= args.length) {
                // Arrays.copyOf pads missing arguments with null, the way JavaScript's undefined
                // arrives.
                candidate.invoke(android, (Object[]) Arrays.copyOf(args, candidate.getParameterCount()));
                settle();
                return;
            }
        }
        throw new NoSuchMethodException("android." + method + " with " + args.length + " arguments");
    }

    /** Runs the main looper and waits for the background threads and tasks until all is quiet. */
    static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        // The loop ends after five idle checks in a row, or after 10 s, and it does not fail on
        // timeout. Each idle check sleeps 10 ms, so a quiet settle takes at least 50 ms. Any
        // looper work or busy thread resets the count, because background work that finishes often
        // posts back to the main looper.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            if (!looper.isIdle()) {
                // Runs everything queued on the main looper, including results that background
                // work posted back.
                looper.idle();
                quiet = 0;
            } else {
                boolean busy = tasks.getActiveCount() > 0 || Thread.getAllStackTraces().keySet().stream()
                        .anyMatch(thread -> thread.getName().matches("Thread-\\d+"));
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(10);
            }
        }
    }

    /** The device's WebView as Robolectric has it, which also keeps every URL and script in seen. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // Records the exact URL, then lets ShadowWebView keep it as the last loaded URL that
            // the tests read.
            seen("loads " + url + " " + headers, url);
            super.loadUrl(url, headers);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            seen("evaluates " + script, script);
            super.evaluateJavascript(script, callback);
        }

        private static void seen(String what, String urlOrScript) {
            // Only the bare URL or script is stored, so the tests can compare it with exact
            // strings.
            seen.add(urlOrScript);
            if (printing) {
                System.out.println("  webview " + what);
            }
        }
    }
}
