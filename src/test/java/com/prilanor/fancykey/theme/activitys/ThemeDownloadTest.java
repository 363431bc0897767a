/*
 * Robolectric tests of LoadingActivity fetching the theme over HTTP. Before each test, random
 * 100000-byte Cinema.zip files for xhdpi and xxxhdpi are served from a temporary folder by a local
 * ThemeServer on the port that the xhdpi_url string names, and the in-process keyboard service is
 * bound. Each test compares the bytes the service kept with the file for the screen density.
 */
package com.prilanor.fancykey.theme.activitys;

import static com.prilanor.fancykey.theme.activitys.LoadingActivityTest.*;
import static org.junit.Assert.*;

import com.prilanor.fancykey.theme.R;
import com.prilanor.fancykey.themes.OfficialThemeAppService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] xhdpi = new byte[100000];
    private final byte[] xxxhdpi = new byte[100000];
    private HttpServer server;
    private OfficialThemeAppService keyboard;

    @Before
    public void startServer() throws Exception {
        // Random content lets each byte comparison show which density's file was fetched.
        new Random().nextBytes(xhdpi);
        new Random().nextBytes(xxxhdpi);
        FileUtils.writeByteArrayToFile(new File(folder.getRoot(), "xhdpi/Cinema.zip"), xhdpi);
        FileUtils.writeByteArrayToFile(new File(folder.getRoot(), "xxxhdpi/Cinema.zip"), xxxhdpi);
        // The server must listen on the port the app's own URL names, so the app reaches it
        // without changes.
        int port = URI.create(app().getString(R.string.xhdpi_url)).getPort();
        server = ThemeServer.start(port, folder.getRoot());
        keyboard = standInKeyboard();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private LoadingActivity run(long millis) throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        runUntilFinishing(activity, millis);
        return activity;
    }

    /**
     * The default density (mdpi) is expected to fetch the xhdpi file.
     */
    @Test
    public void mdpiGetsXhdpiTheme() throws Exception {
        assertStartedMainActivity(run(10000));
        assertArrayEquals(xhdpi, FileUtils.readFileToByteArray(keyboard.themeFile("Cinema")));
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void xxxhdpiGetsXxxhdpiTheme() throws Exception {
        assertStartedMainActivity(run(10000));
        assertArrayEquals(xxxhdpi, FileUtils.readFileToByteArray(keyboard.themeFile("Cinema")));
    }

    @Test
    public void missingThemeShowsFailure() throws Exception {
        // With the xhdpi file gone the server answers 404, so the download fails: a toast appears,
        // no theme file is kept, and the activity finishes.
        new File(folder.getRoot(), "xhdpi/Cinema.zip").delete();
        LoadingActivity activity = run(5000);

        assertEquals(activity.getString(R.string.custom_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(keyboard.themeFile("Cinema").exists());
        assertTrue(activity.isFinishing());
    }
}
