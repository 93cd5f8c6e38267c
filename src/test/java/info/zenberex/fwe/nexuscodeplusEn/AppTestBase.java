/*
 * Every test gets a new GameServer, started before it and stopped after it. A test that replaces
 * the server must assign this field, so that @After stops the new one. The helpers read
 * Robolectric's state directly: the captured log, the shadow WebView's last URL and the loading
 * view's visibility.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import static org.robolectric.Shadows.shadowOf;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

/** The game server stand-in around each test, and what the tests look at. */
abstract class AppTestBase {
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = Launcher.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    static MainActivity startInRegion() throws Exception {
        MainActivity activity = Launcher.start();
        // Makes the same call that the region page's script makes, and Launcher.page then waits
        // for the work it starts, such as the sound downloads.
        Launcher.page(activity, "selectRegion", "EN");
        return activity;
    }

    static boolean logged(String text) {
        // Matches text anywhere in any logged message, whatever its tag.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static boolean loadingShown(MainActivity activity) {
        // isShown is true only when the view and all its ancestors are visible.
        return activity.findViewById(R.id.loadingView).isShown();
    }
}
