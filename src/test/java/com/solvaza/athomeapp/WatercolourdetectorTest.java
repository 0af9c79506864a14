/*
 * Exercises the detector plugin against Robolectric's camera and permission shadows: the
 * permission flow of setupCamera, frame processing through the preview callback, and releasing and
 * reopening the camera. Cameras live in ShadowCamera's static list, which startApp clears, and the
 * plugin's camera is read by reflection from its myplugin and m_camera fields. frame builds NV21
 * preview data in two colours, so a test controls what each half of the image shows. In these
 * tests a result arrives only once both halves carry a colour.
 */
package com.solvaza.athomeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanredex.wcdpluginlib.WCDPluginInterface;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WatercolourdetectorTest {
    private static final String READER = "Watercolourdetector";
    /**
     * Matches a JSON object with two whole percentages, such as {"width":"100%","height":"75%"}.
     */
    private static final String SIZES = "\\{\"width\":\"\\d+%\",\"height\":\"\\d+%\"}";
    private MainActivity activity;
    private ShadowApplication application;

    @Before
    public void startApp() {
        activity = AppHost.start().get();
        application = shadowOf(RuntimeEnvironment.getApplication());
        // ShadowCamera keeps its cameras in static state, so clearing it keeps one test's camera
        // out of the next.
        ShadowCamera.clearCameraInfo();
    }

    private AppHost.Results call(String action) throws Exception {
        return AppHost.call(activity, READER, action);
    }

    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Id 0 becomes the only camera the plugin can find, since startApp cleared the others.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** With the permission and a back camera, the camera set up as the plugin's setupCamera does. */
    private void setUpCamera() throws Exception {
        // Granting before the call lets setupCamera answer at once instead of asking for the
        // permission.
        application.grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        assertTrue(call("setupCamera").ok().matches(SIZES));
    }

    private Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, so a field inherited from a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private WCDPluginInterface detector() throws ReflectiveOperationException {
        return (WCDPluginInterface) field(AppHost.plugin(activity, READER), "myplugin");
    }

    private Camera camera() throws ReflectiveOperationException {
        // The plugin sets m_camera to null once it releases the camera, and the tests check for
        // that through this.
        return (Camera) field(detector(), "m_camera");
    }

    /** An NV21 preview frame whose left half (the upright image's upper half) has one colour and right half another. */
    private byte[] frame(int[] leftYuv, int[] rightYuv) throws ReflectiveOperationException {
        // The size comes from the plugin's camera, so setUpCamera must have run first.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds a full-size Y plane followed by interleaved V and U at half resolution in
        // both directions, so a 640 by 480 frame needs 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] yuv = x < w / 2 ? leftYuv : rightYuv;
                nv21[y * w + x] = (byte) yuv[0];
                // Each 2 by 2 block shares one V,U pair; at x 3, y 5 on a 640-wide frame, that
                // pair starts at 307200 + 2 * 640 + 1 * 2 = 308482.
                int chroma = w * h + (y / 2) * w + (x / 2) * 2;
                // NV21 stores V before U, hence the triple's index 2 and then index 1.
                nv21[chroma] = (byte) yuv[2];
                nv21[chroma + 1] = (byte) yuv[1];
            }
        }
        return nv21;
    }

    /**
     * Y, U, V triples that frame writes into the luma and chroma planes.
     */
    private static final int[] BLACK = {16, 128, 128}, RED = {81, 90, 240}, BLUE = {41, 240, 110};

    /** Answers the pending permission request as the system does once the person has chosen. */
    private void answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera permission must be the only one requested.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Sending the answer as an activity result under this key is how Activity routes
        // permission answers to onRequestPermissionsResult, so the plugin receives a real reply.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    @Test
    public void setupCameraAsksForThePermissionAndRunsOnceGranted() throws Exception {
        AppHost.Results setup = call("setupCamera");
        // A refusal shows the explanation dialog and leaves the setup callback without a result.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.CameraPermissionTitle_AndroidiOS), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.CameraPermissionMessage_Android), shadowOf(dialog).getMessage());
        assertTrue(setup.none());

        setup = call("setupCamera");
        // The permission is granted and a camera added before the answer, so the resumed setup can
        // open a camera.
        application.grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        PluginResult sizes = setup.next();
        assertTrue(sizes.getStrMessage(), sizes.getStrMessage().matches(SIZES));
        // keepCallback leaves the JavaScript callback open for later results.
        assertTrue(sizes.getKeepCallback());

        Camera camera = camera();
        // A second setup on a ready camera sends nothing more on the first callback and keeps the
        // same camera object.
        call("setupCamera");
        assertTrue(setup.none());
        assertEquals(camera, camera());
    }

    @Test
    public void setupCameraWithNoCameraAnswersNoPositions() throws Exception {
        application.grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted but no camera registered, setup answers noPositions instead
        // of sizes.
        assertEquals("noPositions", call("setupCamera").ok());
    }

    @Test
    public void processingFindsBothReadingsAndSavesTheImage() throws Exception {
        // Before any processing, the readings are N/A and the image path call fails with an empty
        // message.
        assertEquals("N/A", call("getPH").ok());
        assertEquals("N/A", call("getCL").ok());
        assertEquals("", call("getImagePath").error());
        setUpCamera();
        // Both callbacks are taken before any frame arrives; isScanning answers on the first
        // frame.
        AppHost.Results scanning = call("isScanning");
        AppHost.Results processing = call("startProcessing");
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());

        // An all-black frame starts scanning but gives no readings.
        shadowOf(camera).invokePreviewCallback(frame(BLACK, BLACK));
        assertEquals("true", scanning.ok());
        assertTrue(processing.none());
        // One coloured half is not enough: there is no result, and the preview keeps running.
        shadowOf(camera).invokePreviewCallback(frame(RED, BLACK));
        assertTrue(processing.none());
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(RED, BLUE));
        // With both halves coloured, processing finishes, the camera is released and the field is
        // cleared.
        assertEquals("foundResults", processing.ok());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        // The readings come back as hex colour strings, one for each half of the frame.
        assertEquals("#FE0000", call("getPH").ok());
        assertEquals("#0000FF", call("getCL").ok());
        String image = call("getImagePath").ok();
        // The image is written to testkitImages/testkit1.jpg and must not be empty.
        assertTrue(image, image.endsWith("/testkitImages/testkit1.jpg") && new File(image).length() > 0);
    }

    @Test
    public void stopProcessingReleasesTheCameraAndStartNeedsThePermission() throws Exception {
        setUpCamera();
        Camera camera = camera();
        // Revoking the permission after setup shows that startProcessing checks it again and
        // starts no preview without it.
        application.denyPermissions(Manifest.permission.CAMERA);
        call("startProcessing");
        assertFalse(shadowOf(camera).isPreviewing());

        call("stopProcessing");
        assertTrue(shadowOf(camera).isReleased());
        // stopProcessing also turns the web view background white, where start-up left it
        // transparent.
        assertEquals(Color.WHITE, shadowOf((WebView) AppHost.webView(activity).getView()).getBackgroundColor());
    }

    @Test
    public void surfaceLifecycleAndEnterResultsReleaseAndReopenTheCamera() throws Exception {
        setUpCamera();
        call("startProcessing");
        WCDPluginInterface detector = detector();
        // The surface is found by its place in the layout: the first child of the content view's
        // first child.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        Camera first = camera();
        // A surface change while the camera is open starts its preview.
        detector.surfaceChanged(holder, 0, 320, 470);
        assertTrue(shadowOf(first).isPreviewing());

        // Destroying the surface releases the camera, so the next change must open a new camera
        // object.
        detector.surfaceDestroyed(holder);
        assertTrue(shadowOf(first).isReleased());
        detector.surfaceChanged(holder, 0, 320, 470);
        Camera reopened = camera();
        assertNotSame(first, reopened);
        assertTrue(shadowOf(reopened).isPreviewing());

        shadowOf(reopened).invokePreviewCallback(frame(BLACK, BLACK));
        assertEquals("true", new String(detector.jniIsScanning()));
        // EnterResultsPressed stops scanning and releases the camera, and setupCamera can still
        // run again afterwards.
        detector.EnterResultsPressed();
        assertTrue(shadowOf(reopened).isReleased());
        assertEquals("false", new String(detector.jniIsScanning()));
        assertTrue(call("setupCamera").ok().matches(SIZES));

        detector.surfaceDestroyed(holder);
        // With no camera registered, a surface change opens nothing, and the second change must
        // also pass without throwing.
        ShadowCamera.clearCameraInfo();
        detector.surfaceChanged(holder, 0, 320, 470);
        assertNull(camera());
        detector.surfaceChanged(holder, 0, 320, 470);
    }
}
