package com.solvaza.athomeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the app as Android does under Robolectric, and calls plugins as Cordova's bridge does. */
public final class AppHost {
    private AppHost() {}

    /** Starts MainActivity with the given top activity as the device's running task. */
    public static ActivityController<MainActivity> start(String topActivity) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, topActivity);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ActivityController<MainActivity> start() {
        return start(MainActivity.class.getName());
    }

    /** The Cordova web view that MainActivity shows. */
    public static CordovaWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof SystemWebView) return ((SystemWebView) child).getCordovaWebView();
        }
        throw new AssertionError("no Cordova web view");
    }

    /** A callback that keeps what the plugin sends, as the bridge would hand it to JavaScript. */
    public static class Results extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> sent = new LinkedBlockingQueue<>();

        public Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }

        /** The next result sent, waiting for plugins that answer from Cordova's thread pool. */
        public PluginResult next() throws InterruptedException {
            PluginResult result = sent.poll(10, TimeUnit.SECONDS);
            if (result == null) throw new AssertionError("no result sent");
            return result;
        }

        public boolean none() {
            return sent.isEmpty();
        }
    }
}
