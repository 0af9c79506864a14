/*
 * Runs the back camera of an Android activity as a live scanner whose frames are handed to a
 * native detector until it reports readings. The order of calls is initialise, then cameraSetup,
 * then startProcessing. cameraSetup inserts a SurfaceView behind the activity content, opens the
 * camera, picks a preview size and reports an overlay position through cameraSetupCallback. Each
 * NV21 preview frame is decoded to ARGB, passed to jniDetectColour, and the returned pixels are
 * drawn centred on the surface. Once both jniGetPH and jniGetCL return real values, the camera is
 * released, the values and a JPEG are stored, and processingCallback gets "foundResults"; surface
 * callbacks reopen the camera after the surface is destroyed.
 */
package com.lanredex.wcdpluginlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.function.Function;

/**
 * Registered as the callback of its own SurfaceView holder, so surface creation, changes and
 * destruction drive drawing and camera release or reopening.
 */
public class WCDPluginInterface implements  SurfaceHolder.Callback{
    private static final String TAG = "OpenCV::Activity";
    private Point m_screenSize;
    private SurfaceTexture m_surfaceTextureCamera;
    /**
     * True only between startPreview and the next stop or release; frames are drawn only while it
     * is set.
     */
    private boolean m_previewing = false;
    /**
     * Guards cameraSetup against running twice and stops updateCanvas from drawing before setup.
     */
    private boolean m_startedCamera = false;
    /**
     * Set when surfaceDestroyed released the camera, so the next surfaceChanged reopens and
     * restarts it.
     */
    private boolean m_appShut = false;
    private Bitmap m_bitmap;
    private Activity m_activity;
    private FrameLayout m_imageFrameLayout;
    private SurfaceView m_surfaceViewImage;
    private SurfaceHolder m_surfaceHolderImage;
    /**
     * The return values of all three callbacks are ignored; only their side effects matter.
     */
    private Function<String,String> processingCallback;
    private Function<String,String> isScanningCallback;
    private Function<String,String> cameraSetupCallback;
    /**
     * Preview size as floats; it is rounded at each use as a frame or bitmap dimension.
     */
    private float m_cameraHeight;
    private float m_cameraWidth;
    /**
     * Stay 0 until initialiseCamera computes them; a zero in either makes cameraSetup report
     * "noPositions".
     */
    private int m_widthPercentage = 0;
    private int m_heightPercentage = 0;
    private String m_pHValue;
    private String m_ClValue;
    private String m_imageDirPath;
    private String m_savedImagePath;

    /**
     * Starts null, so the first decoded scanning string always differs and is always reported.
     */
    private String m_lastScanningValue;

    /**
     * Reused ARGB buffer of one int per preview pixel, sized in initialiseCamera and overwritten
     * each frame.
     */
    private int[] m_pixels;
    private int m_rotate;
    private static final int CAMERA_ID_ANY = -1;
    /**
     * Sentinel meaning "first back-facing camera", not a real index; if no back camera exists the
     * index stays 99.
     */
    private static final int CAMERA_ID_BACK = 99;
    /**
     * Updated only by the specific-index branch of openCamera; it is then used for getCameraInfo
     * in initialiseCamera.
     */
    private int cameraId = -1;
    private int mCameraIndex = CAMERA_ID_ANY;

    private Camera m_camera;
    /**
     * Must run before cameraSetup, which dereferences m_activity and m_imageFrameLayout set here.
     */
    public void initialise(Activity activity, Function<String,String> resultsCallback, Function<String,String> isScanningCallback,
    Function<String,String> cameraSetupCallback, Context context) {
        Log.d(TAG, "Initialising plugin" );
        m_activity = activity;
        jniInit();
        m_imageFrameLayout = new FrameLayout(m_activity.getApplicationContext());
        this.processingCallback = resultsCallback;
        this.isScanningCallback = isScanningCallback;
        this.cameraSetupCallback = cameraSetupCallback;
        // Ends with a slash because saveImage appends the file name directly to build
        // m_savedImagePath.
        m_imageDirPath =context.getExternalCacheDir().getAbsolutePath() + "/testkitImages/";
        createDirectory(m_imageDirPath);
    }

    public void cameraSetup(){
        if (!m_startedCamera) {
            Log.d("Flowchange","CAMERA SETUP");
            m_startedCamera = true;
            m_screenSize = new Point();
            m_activity.getWindowManager().getDefaultDisplay().getSize(m_screenSize);
            m_surfaceViewImage = new SurfaceView(m_activity.getApplicationContext());
            m_surfaceHolderImage = m_surfaceViewImage.getHolder();
            m_surfaceHolderImage.addCallback(this);
            m_surfaceTextureCamera = new SurfaceTexture(0);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // View and window changes are posted to the UI thread; the layout goes in at index 0
            // so it sits behind the existing content views, and it is detached from any earlier
            // parent first because addView throws if the view already has one.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_imageFrameLayout.addView(m_surfaceViewImage);
                    m_activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
                    m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if(m_imageFrameLayout.getParent() != null){
                        ((ViewGroup)m_imageFrameLayout.getParent()).removeView(m_imageFrameLayout);
                    }
                    ((ViewGroup) m_activity.findViewById(android.R.id.content)).addView(m_imageFrameLayout, 0, params);
                }
            });

            // OpenCV Camera Initialisation
            mCameraIndex = CAMERA_ID_BACK;
            // Runs without waiting for the posted UI work, so the layout may not be measured yet;
            // initialiseCamera sizes the preview from m_screenSize rather than from these
            // arguments.
            openCamera();
            int height = m_imageFrameLayout.getHeight();
            int width = m_imageFrameLayout.getWidth();
            Log.d("WIDTH", "width in : " + width + "height in : " + height);
            boolean isInitialised = initialiseCamera(width, height);
            if (!isInitialised) {
                Log.d("CAMERA", "CAMERA HAS NOT INITIALISED PROPERLY");
            }

            // Reports JSON such as {"width":"82%","height":"33%"} built from the values
            // initialiseCamera computed.
            if(m_heightPercentage != 0 && m_widthPercentage != 0){
                cameraSetupCallback.apply("{\"width\":\""+m_widthPercentage+"%\",\"height\":\""+m_heightPercentage+"%\"}");
            }else{
                cameraSetupCallback.apply("noPositions");
            }

        }
        else{
            Log.d("Camera Issues","camera is already in use");
        }
    }
    /**
     * Leaves m_camera null when nothing could be opened; callers check for that before using it.
     */
    private void openCamera() {
        Log.d("Flowchange","OPEN CAMERA");
        m_camera = null;
        if (mCameraIndex == CAMERA_ID_ANY) {
            Log.d(TAG, "Trying to open camera with old open()");
            try {
                m_camera = Camera.open();
            } catch (Exception e) {
                Log.e(TAG, "Camera is not available (in use or does not exist): " + e.getLocalizedMessage());
            }

            // Fallback when the no-argument open failed: tries each index in turn and stops at the
            // first one that opens.
            if (m_camera == null) {
                boolean connected = false;
                for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                    Log.d(TAG, "Trying to open camera with new open(" + camIdx + ")");
                    try {
                        m_camera = Camera.open(camIdx);
                        connected = true;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera #" + camIdx + "failed to open: " + e.getLocalizedMessage());
                    }
                    if (connected) break;
                }
            }
        } else {
            int localCameraIndex = mCameraIndex;
            // Resolves the sentinel to the first camera whose facing is back; the loop stops
            // there.
            if (mCameraIndex == CAMERA_ID_BACK) {
                Log.i(TAG, "Trying to open back camera");
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        localCameraIndex = camIdx;
                        break;
                    }
                }
            }
            // Still equal to the sentinel means no back camera was found, so nothing is opened.
            if (localCameraIndex == CAMERA_ID_BACK) {
                Log.e(TAG, "Back camera not found!");
            } else {
                Log.d(TAG, "Trying to open camera with new open(" + localCameraIndex + ")");
                try {
                    m_camera = Camera.open(localCameraIndex);
                    Log.d(TAG, "Opened Camera");
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera #" + localCameraIndex + "failed to open: " + e.getLocalizedMessage());
                }
            }
            cameraId = localCameraIndex;
            Log.d(TAG, "Set camera ID");
        }
    }

    /**
     * Holds the lock on this object throughout and returns false if no camera is open, the size
     * list is null or any step throws. If m_activity is null it still returns true, but the
     * parameters are never applied.
     */
    private boolean initialiseCamera(int width, int height) {
        Log.d("Flowchange","INITIALIZE CAMERA");
        synchronized (this) {
            if (m_camera == null)
                return false;

            boolean result = false;
            try
            {
                Camera.Parameters params = m_camera.getParameters();
                Log.d(TAG, "getSupportedPreviewSizes()");
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();

                if (sizes != null) {
                    // Select the largest size that fits the screen
                    Camera.Size szActual = null;
                    int bestWidth = 0;
                    int bestHeight = 0;
                    int bestIndex = 0;
                    for(int i = 0;i < sizes.size();i++){
                        Camera.Size s = sizes.get(i);
                        // Preview sizes are landscape, so width is compared with the screen's y
                        // and height with its x. For example, on a 1080x2220 screen, 1920x1080
                        // fits, and a later 1280x720 is not larger on either side. If nothing
                        // fits, bestIndex stays 0 and the first listed size is used.
                        if((s.width > bestWidth || s.height > bestHeight) &&
                                (s.width <= m_screenSize.y && s.height <= m_screenSize.x)){
                            bestWidth = s.width;
                            bestHeight = s.height;
                            bestIndex = i;
                        }
                    }
                    szActual = sizes.get(bestIndex);

                    params.setPreviewFormat(ImageFormat.NV21);

                    params.setPreviewSize(szActual.width, szActual.height);
                    m_cameraWidth = params.getPreviewSize().width;
                    m_cameraHeight = params.getPreviewSize().height;

                    // Worked example, preview 1920x1080 on a 1080x2220 screen: inset = 108*8 =
                    // 864, buffer = round(604.8) = 605, onePercent = 22.2.
                    float inset = (m_cameraHeight / 10) * 8; // inset of the image used for processing
                    float buffer = Math.round(inset * 0.7);
                    float onePercent = m_screenSize.y / 100f; // 1% of the screen
                    int buffCounter = 0;
                    float buffX = 0f;
                    int steps = 0;
                    // Loops until buffX reaches 80. buffCounter ends one below the iteration
                    // count, so with onePercent 22.2 it runs 4 times and buffCounter is 3.
                    while (buffX < 80f) {
                        buffX += onePercent;
                        buffCounter = steps;
                        steps++;
                    }

                    // Continuing the example: whitespace = (2220-1920)/2 = 150, top = 150 + 960 -
                    // 302.5 = 807.5, and round(36.37) gives buffVal 36. m_heightPercentage = 36 -
                    // 3 = 33, and m_widthPercentage = round(80) + 2 = 82.
                    float whitespace = (m_screenSize.y - m_cameraWidth) /2;
                    float top = whitespace + ((m_cameraWidth / 2) - buffer/2);
                    float buffVal = Math.round((top/m_screenSize.y) * 100); // get top as a percentage
                    m_heightPercentage = (Math.round(buffVal) - buffCounter);

                    m_widthPercentage = Math.round((inset/m_screenSize.x)*100)+2;

                    // For a 1920x1080 preview this allocates 2,073,600 ints, matching
                    // decodeYUV420SP2RGB's output of one int per pixel.
                    m_pixels = new int[Math.round(m_cameraWidth) * Math.round(m_cameraHeight)];

                    // Recording hint is not set on GT-I9100 (Galaxy S2)
                    if (!Build.MODEL.equals("GT-I9100"))
                        params.setRecordingHint(true);

                    // Prefers continuous-video focus, falls back to auto, and leaves the focus
                    // mode unchanged if neither is listed.
                    List<String> FocusModes = params.getSupportedFocusModes();
                    if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    {
                        Log.d(TAG, "Set focus mode continuous video " + Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }else if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    {
                        Log.d(TAG, "Set focus mode auto " + Camera.Parameters.FOCUS_MODE_AUTO);
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    if (m_activity != null) {
                        Camera.CameraInfo camInfo =
                                new Camera.CameraInfo();

                        Camera.getCameraInfo(cameraId, camInfo);
                        int rotation = 0;

                        switch (m_activity.getWindowManager().getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                                rotation = 0;
                                break;

                            case Surface.ROTATION_90:
                                rotation = 90;
                                break;

                            case Surface.ROTATION_180:
                                rotation = 180;
                                break;

                            case Surface.ROTATION_270:
                                rotation = 270;
                                break;
                        }

                        int degrees = 0;

                        // For a back camera with orientation 90 on an unrotated display, degrees =
                        // (90-0+360)%360 = 90. For a front camera with orientation 270, degrees =
                        // (360-270)%360 = 90 because the display is mirrored.
                        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            degrees = (360 - (camInfo.orientation + rotation) % 360) % 360;
                        else
                            degrees = (camInfo.orientation - rotation + 360) % 360;

                        m_camera.setDisplayOrientation(degrees);

                        // m_rotate omits the front-camera mirroring: that 270 front example gives
                        // 270. It also goes to jniDetectColour with every frame.
                        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            m_rotate =  (camInfo.orientation + rotation) % 360;
                        else
                            m_rotate = (camInfo.orientation - rotation + 360) % 360;

                        params.setRotation(m_rotate);

                        params.setPreviewFrameRate(24);

                        // Parameters take effect only here. The preview targets the offscreen
                        // SurfaceTexture, so raw frames are never shown; only bitmaps drawn by
                        // updateCanvas appear, and frames reach previewCallback.
                        m_camera.setParameters(params);
                        m_camera.setPreviewTexture(m_surfaceTextureCamera);
                        m_camera.setPreviewCallback(previewCallback);
                    }
                    result = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    /**
     * Tears the camera down the same way as stopProcessing and always resets the native detector
     * and removes the preview view, even when no camera is open.
     */
    public void EnterResultsPressed(){
        if(m_camera != null){
            Log.d("Flowchange","ENTER_RESULTS_PRESSED");
            // The callback is cleared before stopPreview and release, so no frame arrives for a
            // released camera.
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
            m_previewing = false;
            m_startedCamera = false;
        }
        jniResetDetector();
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_imageFrameLayout.removeView(m_surfaceViewImage);
                }
            });
    }

    /**
     * Does nothing if no camera is open, so cameraSetup must succeed first; frames arrive only
     * after this call.
     */
    public void startProcessing(){
        Log.d("Flowchange","START PROCESSING");
        if(m_camera != null) {
            m_camera.startPreview();
            m_previewing = true;
        }
    }

    public void stopProcessing(){
        Log.d("Flowchange","CAMERA STOPPING - STOP PROCESSING");
        if(m_camera != null){
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
            m_previewing = false;
            m_startedCamera = false;
        }
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_imageFrameLayout.removeView(m_surfaceViewImage);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Draws only when setup has run and preview is active; otherwise updateCanvas returns or
        // skips drawing.
        updateCanvas();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Flowchange","SURFACE CHANGED");
        // Display camera preview after the UI draws surface
        if(m_previewing){
            Log.d("Flowchange","SURFACE CHANGED CAMERA PAUSING");
            m_camera.stopPreview();
            m_previewing = false;
            startProcessing();
        }


        // Reopens the camera released in surfaceDestroyed, using the stored mCameraIndex, then
        // restarts the preview.
        if(!m_previewing && m_appShut){
            openCamera();
            Log.d("WIDTH", "width in : " + height + "height in : " + width);
            boolean isInitialised = initialiseCamera(width, height);
            if (!isInitialised) {
                Log.d("CAMERA", "CAMERA HAS NOT INITIALISED PROPERLY");
            }
            m_startedCamera = true;
            m_appShut = false;
            startProcessing();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Releases the camera whenever the surface goes away and marks m_appShut so surfaceChanged
        // can restore it.
        if(m_camera != null) {
            Log.d("Flowchange","SURFACE BEING DESTROYED CAMERA STOPPING");
            m_startedCamera = false;
            m_previewing = false;
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
            m_appShut = true;
            jniResetDetector();
        }
    }
    /**
     * Locks the whole surface, redraws the view, then draws the latest bitmap centred. The bitmap
     * is m_cameraHeight wide and m_cameraWidth tall, so for 1920x1080 on 1080x2220 it lands at (0,
     * 150). The finally block posts the canvas whenever the lock succeeded, so the surface is
     * never left locked.
     */
    private void updateCanvas() {

        if (!m_startedCamera)
            return;

        Canvas canvas = null;
        try {
            canvas = m_surfaceHolderImage.lockCanvas(null);
            synchronized (m_surfaceHolderImage) {

                if (m_previewing) {
                    m_surfaceViewImage.draw(canvas);
                    if (m_bitmap!=null)
                        canvas.drawBitmap(m_bitmap,m_screenSize.x/2f - m_cameraHeight/2,
                                m_screenSize.y/2f - m_cameraWidth/2,new Paint());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (canvas != null)
                m_surfaceHolderImage.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Receives the decoded ARGB frame and m_rotate with mode fixed at 1. The returned pixels are
     * drawn as an image m_cameraHeight wide and m_cameraWidth tall.
     */
    public native int[] jniDetectColour(int w, int h, int mode, int[] yuv, int rotate);

    public native void jniResetDetector();

    public native void jniInit();

    public native int[] jniGetSavedImage();

    public native byte[] jniGetPH();

    public native byte[] jniGetCL();

    public native byte[] jniIsScanning();

    /**
     * NV21 layout: width*height luma bytes, then interleaved V,U bytes at half resolution. Each
     * pair of rows shares one chroma row (j>>1), and each pair of pixels shares one V,U pair read
     * on even i.
     */
    private void decodeYUV420SP2RGB(int[] rgb, byte[] yuv420sp, int width,
                                    int height) {
        final int frameSize = width * height;

        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Fixed-point BT.601 conversion with coefficients scaled by 1024. Clamping to
                // 262143 keeps each channel to 18 bits, and the shifts move its top 8 bits into
                // the R, G and B bytes. For example, luma 16 with both chroma 128 gives black,
                // 0xff000000.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
                        | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * Per frame: decode, detect, report scanning changes even while paused, then draw and check
     * for results only while previewing.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data, final Camera camera) {

            decodeYUV420SP2RGB(m_pixels, data, Math.round(m_cameraWidth), Math.round(m_cameraHeight));

            int[] imagePixels = jniDetectColour(Math.round(m_cameraWidth), Math.round(m_cameraHeight), 1, m_pixels, m_rotate);

            String isScanning = new String(jniIsScanning(), Charset.forName("UTF-8"));
            // Calls isScanningCallback only when the native string changes, not on every frame.
            if(!isScanning.equals(m_lastScanningValue)){
                isScanningCallback.apply(isScanning);
            }
            m_lastScanningValue = isScanning;
            if (!m_previewing) {
               return;
            }
            m_bitmap = Bitmap.createBitmap(imagePixels,Math.round(m_cameraHeight),Math.round(m_cameraWidth),Bitmap.Config.ARGB_8888);
            updateCanvas();

            String tempPHValue = new String(jniGetPH(),Charset.forName("UTF-8"));
            String tempCLValue = new String(jniGetCL(), Charset.forName("UTF-8"));
            // A result counts only when neither value is "No-Results" or "Result-reset". The
            // camera is stopped first so no further frames arrive while the values and image are
            // stored.
            if(!(tempPHValue.equals("No-Results")||tempPHValue.equals("Result-reset"))&&!(tempCLValue.equals("No-Results")||tempCLValue.equals("Result-reset"))){
                stopProcessing();
                setPH(new String(jniGetPH(),Charset.forName("UTF-8")));
                setCL(new String(jniGetCL(),Charset.forName("UTF-8")));
                // The saved pixels use the same swapped dimensions as the live bitmap, then the
                // detector is reset before the caller is notified.
                Bitmap bmImage = Bitmap.createBitmap(jniGetSavedImage(),Math.round(m_cameraHeight),Math.round(m_cameraWidth),Bitmap.Config.ARGB_8888);
                saveImage(m_imageDirPath,bmImage);
                jniResetDetector();
                processingCallback.apply("foundResults");
            }
        }
    };

    private void setPH(String pHValue){
        m_pHValue = pHValue;
    }
    private void setCL(String ClValue){
        m_ClValue = ClValue;
    }

   public String getPH(){
        // Returns "N/A" until a frame has produced a result.
        return m_pHValue == null ? "N/A":m_pHValue;
    }

    public String getCL(){
        return m_ClValue == null ? "N/A":m_ClValue;
    }

    public String getPathToImage(){
        // Empty until saveImage has run at least once.
        return m_savedImagePath == null ? "":m_savedImagePath;
    }

    private void createDirectory(String path){
        Log.d("savingimage", "Creating directory for path: " +path);
        File file = new File(path);
        // mkdirs creates any missing parents; it returns false when the directory already exists,
        // which is not treated as an error here.
        file.mkdirs();
        Log.d("savingimage", "Directory created at : " +path);
    }

    /**
     * Always writes the same file name, so each new result overwrites the last image. The image is
     * JPEG at quality 100, and the stream is closed in finally whether or not compress succeeded.
     */
    private void saveImage(String path, Bitmap image){
        FileOutputStream fos = null;
        File savePath = new File(path, "testkit1.jpg");
        m_savedImagePath = path+"testkit1.jpg";
        try {
            fos = new FileOutputStream(savePath);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            Log.d("savingimage", "Image written to : " + m_savedImagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




}
