package com.solvaza.athomeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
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
        // The running task is set before the activity is built, so anything that reads the task
        // list during create, start or resume already sees this top activity.
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, topActivity);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // setup() runs create, start, resume and makes the activity visible, so the web view and
        // its plugins exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ActivityController<MainActivity> start() {
        return start(MainActivity.class.getName());
    }

    /** The Cordova web view that MainActivity shows. */
    public static CordovaWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are searched; a web view nested deeper is not
        // found.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof SystemWebView) return ((SystemWebView) child).getCordovaWebView();
        }
        throw new AssertionError("no Cordova web view");
    }

    /** The plugin that Cordova created from config.xml for the feature of that name. */
    public static CordovaPlugin plugin(MainActivity activity, String feature) {
        return webView(activity).getPluginManager().getPlugin(feature);
    }

    /** Runs an action as Cordova's bridge does; the callback keeps what the plugin sends. */
    public static Results call(MainActivity activity, String feature, String action, Object... args)
            throws JSONException {
        Results results = new Results(webView(activity));
        // Cordova's bridge treats false from execute as an unknown action. Results go to the
        // callback, possibly later and from another thread.
        assertTrue(action + " is refused", plugin(activity, feature).execute(action, new JSONArray(args), results));
        return results;
    }

    /** A callback that keeps what the plugin sends, as the bridge would hand it to JavaScript. */
    public static class Results extends CallbackContext {
        /**
         * An unbounded thread-safe queue, because plugins may send from background threads;
         * results come out in the order they were sent.
         */
        private final LinkedBlockingQueue<PluginResult> sent = new LinkedBlockingQueue<>();

        public Results(CordovaWebView webView) {
            // The callback id is fixed, and results never reach the web view because
            // sendPluginResult is overridden.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }

        /** The next result sent, waiting for plugins that answer from Cordova's thread pool. */
        public PluginResult next() throws InterruptedException {
            // Waits up to 10 seconds, so a plugin that never answers fails the test instead of
            // hanging it.
            PluginResult result = sent.poll(10, TimeUnit.SECONDS);
            if (result == null) throw new AssertionError("no result sent");
            return result;
        }

        /** The next result's message, which must be a success. */
        public String ok() throws InterruptedException {
            PluginResult result = next();
            // PluginResult keeps its status as an int, so it is compared by ordinal. The message
            // is the failure text, so a failure shows what the plugin said.
            assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            return result.getStrMessage();
        }

        /** The next result's message, which must be an error. */
        public String error() throws InterruptedException {
            PluginResult result = next();
            assertEquals(result.getStrMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
            return result.getStrMessage();
        }

        /**
         * Checks only what has been sent so far; it does not wait.
         */
        public boolean none() {
            return sent.isEmpty();
        }
    }
}
