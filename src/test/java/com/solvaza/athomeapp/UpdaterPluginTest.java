/*
 * Drives the updater plugin through the bridge and through app restarts, then checks what it
 * writes under the files directory and what the web view loads next. An update is faked as a
 * folder named like 4.24.4_r12, holding an index.html, under a build-state folder. The plugin
 * records the chosen one as a file URL in that state's customurl.txt, and buildState.txt holds the
 * current state. startApp gives each test a fresh activity, and restart stops and destroys it
 * before starting another, so start-up and stop handling run as they would on a device.
 */
package com.solvaza.athomeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
    private static final String UPDATER = "UpdaterPlugin";
    private static final String LAUNCH_PAGE = "https://localhost/index.html";
    /**
     * Each restart replaces this, so helpers call app.get() every time rather than keep an older
     * activity.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startApp() {
        app = AppHost.start();
    }

    private void restart(String topActivity) {
        // Stopping the running activity first lets the plugin's stop handling save its newest
        // update, which onStopSavesTheNewestUpdateForTheNextStart relies on.
        app.pause().stop().destroy();
        app = AppHost.start(topActivity);
    }

    private void restart() {
        restart(MainActivity.class.getName());
    }

    private AppHost.Results call(String action, Object... args) throws Exception {
        return AppHost.call(app.get(), UPDATER, action, args);
    }

    /** An update put in place as a download would, and the launch URL that is saved for it. */
    private String install(String state, String folder) throws IOException {
        File update = new File(app.get().getFilesDir(), state + "/" + folder);
        // Both calls return false when the folder or file already exists, so installing the same
        // update twice fails the test here.
        assertTrue(update.mkdirs() && new File(update, "index.html").createNewFile());
        return "file://" + update + "/index.html";
    }

    private String saved(String path) throws IOException {
        File file = new File(app.get().getFilesDir(), path);
        // Null for a missing file keeps it apart from an emptied one, which the test for another
        // version's URL expects to read as an empty string.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private String loaded() {
        // Asks the newest activity's web view, so the result reflects the most recent restart.
        return shadowOf((WebView) AppHost.webView(app.get()).getView()).getLastLoadedUrl();
    }

    @Test
    public void installedUpdateIsSavedAndLoadedWithItsRevisionAtTheNextStart() throws Exception {
        String url = install("production", "4.24.4_r12");
        call("initialiseOnStartup");
        // initialiseOnStartup picks the installed folder and writes its file URL to the production
        // state's customurl.txt.
        assertEquals(url, saved("production/customurl.txt"));

        restart();
        assertEquals(url, loaded());
        // The revision is the number after _r in the folder name, 12 here.
        assertEquals("12", call("getRevision").ok());
    }

    @Test
    public void savedUrlOfAnotherVersionIsDroppedAndTheStateGoesBackToProduction() throws Exception {
        call("setBuild", "debug");
        // This URL points at version 4.24.3, not the 4.24.4 that the other tests install, as if an
        // earlier app version had left it.
        File savedByOlderVersion = new File(app.get().getFilesDir(), "debug/customurl.txt");
        assertTrue(savedByOlderVersion.getParentFile().mkdirs());
        Files.write(savedByOlderVersion.toPath(), ("file://" + app.get().getFilesDir() + "/debug/4.24.3_r5/index.html").getBytes());

        restart();
        // Start-up falls back to the launch page, resets the state to production and empties both
        // states' customurl.txt.
        assertEquals(LAUNCH_PAGE, loaded());
        assertEquals("production", saved("buildState.txt"));
        assertEquals("", saved("debug/customurl.txt"));
        assertEquals("", saved("production/customurl.txt"));
    }

    @Test
    public void buildStateIsReadAtStartAndEachStateKeepsItsOwnUpdate() throws Exception {
        String production = install("production", "4.24.4_r12");
        String debug = install("debug", "4.24.4_r3");
        call("initialiseOnStartup");

        call("setBuild", "debug");
        // Only the state changes here; debug has no saved URL yet, so this start loads the launch
        // page.
        restart();
        assertEquals("debug", saved("buildState.txt"));
        assertEquals(LAUNCH_PAGE, loaded());
        // Running again in the new state records the debug update in the debug folder's own
        // customurl.txt.
        call("initialiseOnStartup");
        assertEquals(debug, saved("debug/customurl.txt"));

        call("setBuild", "production");
        restart();
        // Back in production, the URL saved before the switch is still used, so recording the
        // debug update left the production file alone.
        assertEquals(production, loaded());
    }

    @Test
    public void initialiseOnStartupRunsOncePerStateAndTheLogShowsIt() throws Exception {
        // The log grows across calls, so only the text after this snapshot is checked.
        String before = call("getLog").ok();
        call("initialiseOnStartup");
        call("initialiseOnStartup");
        String log = call("getLog").ok().substring(before.length());

        // With no update installed, nothing is chosen and no customurl.txt is written.
        assertNull(saved("production/customurl.txt"));
        assertTrue(log, log.startsWith("setPaths: temp " + app.get().getCacheDir() + ", doc " + app.get().getFilesDir() + "\n"));
        assertTrue(log, log.contains("initUpdaterJni: version 4.24.4, build time "));
        assertFalse(log, log.contains("build time 0,"));
        // Equal first and last positions mean initUpdaterJni was logged exactly once, despite the
        // two calls.
        assertEquals(log, log.indexOf("initUpdaterJni"), log.lastIndexOf("initUpdaterJni"));
    }

    @Test
    public void changeResolutionSizesTheWebViewAndRefusesANonNumber() throws Exception {
        assertEquals("success", call("changeResolution", "300", "400").ok());
        View view = AppHost.webView(app.get()).getView();
        assertEquals(300, view.getLayoutParams().width);
        assertEquals(400, view.getLayoutParams().height);

        // Cordova's PluginManager sends an uncaught exception back as the error result.
        assertThrows(NumberFormatException.class, () -> call("changeResolution", "abc", "400"));
    }

    @Test
    public void poolBoxGetsTheMessageOnItsConnection() throws Exception {
        // A loopback listener on a free port, which port 0 asks the system for, takes the
        // connection that the plugin opens.
        try (ServerSocket poolBox = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(poolBox.getLocalPort());
            assertEquals("OK", call("openConnectionToPoolBox", "127.0.0.1", port).ok());
            // accept hands over the connection the plugin already made, which waited in the
            // backlog.
            try (Socket connection = poolBox.accept(); InputStream in = connection.getInputStream()) {
                assertEquals("OK", call("poolCoverMotion", "open").ok());
                // The motion argument arrives as the four bytes of open.
                assertEquals("open", new String(in.readNBytes(4), StandardCharsets.UTF_8));
                assertEquals("OK", call("closeConnectionToPoolBox").ok());
                // -1 is end of stream, which shows the plugin closed its side of the socket.
                assertEquals(-1, in.read());
            }
        }
        // Once the connection is closed, sending and closing again are both answered with errors.
        assertEquals("Failed to send", call("poolCoverMotion", "open").error());
        assertEquals("Failed to connect", call("closeConnectionToPoolBox").error());

        int closedPort;
        // Binding and then closing a socket gives a port that nothing listens on, so the plugin's
        // connection attempt is refused.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        assertEquals("Failed to connect", call("openConnectionToPoolBox", "127.0.0.1", String.valueOf(closedPort)).error());
    }

    @Test
    public void onStopSavesTheNewestUpdateForTheNextStart() throws Exception {
        // r12 is recorded first and r13 appears only afterwards, so only the stop handling during
        // restart can pick r13.
        install("production", "4.24.4_r12");
        call("initialiseOnStartup");
        String newest = install("production", "4.24.4_r13");

        restart();
        assertEquals(newest, loaded());
        assertEquals("13", call("getRevision").ok());
    }

    @Test
    public void robotAppSkipsTheUpdater() throws Exception {
        // With RobotActivity from com.solvaza.pgmultiview reported as the running task's top
        // activity, the updater is expected to do no work.
        restart("com.solvaza.pgmultiview.RobotActivity");
        install("production", "4.24.4_r12");
        String log = call("getLog").ok();
        String url = saved("production/customurl.txt");
        call("initialiseOnStartup");
        // Stopping without destroying still runs the stop handling that would otherwise save the
        // newest update.
        app.pause().stop();

        // An unchanged log and an unchanged saved URL show that neither start-up nor stop touched
        // the updater.
        assertEquals(log, call("getLog").ok());
        assertEquals(url, saved("production/customurl.txt"));
    }

    @Test
    public void unknownActionIsRefusedByBothPlugins() throws Exception {
        for (String feature : new String[] {UPDATER, "Watercolourdetector"}) {
            // execute is called directly because AppHost.call asserts true; both plugins return
            // false for an unknown action rather than throwing.
            assertFalse(AppHost.plugin(app.get(), feature)
                    .execute("unknown", new JSONArray(), new AppHost.Results(AppHost.webView(app.get()))));
        }
    }
}
