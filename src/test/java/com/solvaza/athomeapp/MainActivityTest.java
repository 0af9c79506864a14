/*
 * Checks, in a single Robolectric start, that config.xml gives both plugins and that the web view
 * shows the launch page over a transparent background.
 */
package com.solvaza.athomeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import com.lanredex.updater.UpdaterPlugin;
import com.lanredex.watercolourdetector.Watercolourdetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startCreatesBothPluginsAndLoadsTheLaunchPage() {
        MainActivity activity = AppHost.start().get();
        assertTrue(AppHost.plugin(activity, "UpdaterPlugin") instanceof UpdaterPlugin);
        assertTrue(AppHost.plugin(activity, "Watercolourdetector") instanceof Watercolourdetector);
        // The Cordova web view's own view is a WebView, so its shadow can report the last URL and
        // background colour it was given.
        WebView view = (WebView) AppHost.webView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());
        // Transparent at start, in contrast to the white that stopProcessing leaves in the
        // detector tests.
        assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
    }
}
