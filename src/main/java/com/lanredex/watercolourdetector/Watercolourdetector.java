/*
 * Connects JavaScript calls from a Cordova web view to a native water-colour analysis library,
 * which is loaded and initialised in initialize. That library reports back through three method
 * references. execute sends each action name to a private handler. Some handlers store the
 * CallbackContext so a later native callback can answer it. Others answer at once from the native
 * getters. The camera-setup and scanning contexts are kept open with keep-callback results so they
 * can fire repeatedly, while the processing context is completed by its first result. The web view
 * background is transparent while processing runs and white after it stops. Camera permission is
 * requested only from setupCamera, which is re-entered once the permission is granted.
 */
package com.lanredex.watercolourdetector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.solvaza.athomeapp.R;
import com.lanredex.wcdpluginlib.WCDPluginInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Watercolourdetector extends CordovaPlugin {
	private Context appContext;
	public static final int CAMERA_REQ_CODE=0;
	private CallbackContext startProcessingCallback;
	private CallbackContext isScanningCallback;
	private CallbackContext cameraSetupCallback;
	private WCDPluginInterface myplugin;
	private View cordovaWebView;
	private String permissionTitle = "";
	private String permissionMessage = "";
	private boolean viewed = false;
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView){		
		Log.d("cameraSetup","WCD plugin Initialized");
		
		permissionTitle = cordova.getContext().getResources().getString(R.string.CameraPermissionTitle_AndroidiOS);
		permissionMessage = cordova.getContext().getResources().getString(R.string.CameraPermissionMessage_Android);
		
		cordovaWebView = webView.getView();
		setWebViewBackground(Color.TRANSPARENT);

		this.appContext = cordova.getContext();
		
		// Loaded by name before the interface object is created and initialised.
		System.loadLibrary("WCDpluginLib");

		myplugin = new WCDPluginInterface();
		// These three method references are the callbacks handed to the native side; each one
		// returns an empty string.
		myplugin.initialise(cordova.getActivity(),this::doneProcessing, this::isScanningCallback, this::cameraHasSetup, cordova.getContext());
	}
	
	/**
	 * A plain success closes this context, so later labels only reach JavaScript after
	 * startProcessing stores a new one.
	 */
	public String doneProcessing(String imgLabel) {
		
        if(startProcessingCallback != null) {
			startProcessingCallback.success(imgLabel);
        }
		return "";
	}
	
	public String cameraHasSetup(String sizes) {
		Log.d("cameraSetup","CAMERA SETUP STRING : " + sizes);
		try{
			// A null sizes report is dropped. Keep-callback lets the same JavaScript callback
			// receive every later setup report.
			if(sizes!=null){
		       PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, sizes);
		       pluginResult.setKeepCallback(true);
			   if(cameraSetupCallback!=null)cameraSetupCallback.sendPluginResult(pluginResult);
			}
	    }catch(Exception e){
	    	Log.e("cameraSetup",e.toString());
	    }
		return "";
	}
	
	public String isScanningCallback(String isBusy) {
		
        // Reports that arrive before isScanning has stored a context are discarded. Later ones all
        // go to that single stored context.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isBusy);
        pluginResult.setKeepCallback(true);
		if(isScanningCallback!=null)isScanningCallback.sendPluginResult(pluginResult);
        return "";
	}
	
	/**
	 * Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if (action.equals("startProcessing")) {
			startProcessing(callbackContext);
			
			return true;
		}else if(action.equals("stopProcessing")) {
			stopProcessing(callbackContext);
			
			return true;
		}else if (action.equals("getPH")) {
			getPH(callbackContext);
			
			return true;
		}else if (action.equals("getCL")) {
			getCL(callbackContext);
			
			return true;
		}else if (action.equals("getImagePath")) {
			getImagePath(callbackContext);
			
			return true;
		}else if (action.equals("isScanning")) {
			isScanning(callbackContext);
			
			return true;		
		}else if (action.equals("setupCamera")) {
			setupCamera(callbackContext);
			
			return true;		
		}
		
		return false;
	}

	private void startProcessing(CallbackContext callbackContext) {
		this.startProcessingCallback = callbackContext;
		// Without camera permission the context is stored but nothing starts and no result is ever
		// sent to it.
		if(cordova.hasPermission(Manifest.permission.CAMERA)){
			
			setWebViewBackground(Color.TRANSPARENT);
			myplugin.startProcessing();	
		}else{
			Log.d("Permission","Permissions have not being accepted");
		}
	}
	
	/**
	 * The web view may only be changed on the UI thread, while execute runs on the bridge thread,
	 * which also initialises this plugin at its first call since it is not loaded at startup.
	 */
	private void setWebViewBackground(final int color) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cordovaWebView.setBackgroundColor(color);
			}
		});
	}

	private void stopProcessing(CallbackContext callbackContext) {
		// The background turns white before the native stop is called. Success is then sent
		// without waiting for any native confirmation.
		setWebViewBackground(Color.WHITE);
		Log.d("Flowchange", "REACT CALLED STOP PROCESSING");
		myplugin.stopProcessing();
		callbackContext.success();
	}
	
	private String getPH(CallbackContext callbackContext) {
		
		// The native getter is queried up to three times here. A null value sends an error, and
		// execute ignores the returned string.
		if (myplugin.getPH()!=null) callbackContext.success(myplugin.getPH()); else callbackContext.error("No PH colour to get");

		return myplugin.getPH();
	}
	
	private String getCL(CallbackContext callbackContext) {
		
		if (myplugin.getCL()!=null) callbackContext.success(myplugin.getCL()); else callbackContext.error("No CL colour to get");
		
		return myplugin.getCL();
	}

	private void getImagePath(CallbackContext callbackContext) {
	
		// An empty path sends an error with an empty message. A null path is not equal to "" and
		// so goes to success.
		if("".equals(myplugin.getPathToImage())) {
			Log.d("WCDplugin", "No saved images on device");
			callbackContext.error("");
		}else {
			callbackContext.success(myplugin.getPathToImage());
		}
	}
	
	private void isScanning(CallbackContext callbackContext) {
		this.isScanningCallback = callbackContext;
	}
	
	private void setupCamera(CallbackContext callbackContext) {
		this.cameraSetupCallback = callbackContext;
		if(cordova.hasPermission(Manifest.permission.CAMERA)){
			myplugin.cameraSetup();
		}else{
			// The answer arrives in onRequestPermissionResult, which calls this method again with
			// the stored context.
			cordova.requestPermission(this, CAMERA_REQ_CODE, Manifest.permission.CAMERA);
		}
	}
	
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
	}
	
	public void onStop() {
		super.onStop();
	}
    
	/**
     * processes the result of permission request
     */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		
		// Any denied entry shows the dialog and returns, leaving the camera-setup context without
		// a result. An empty grantResults array passes the loop and re-enters setupCamera.
		for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
            	new AlertDialog.Builder(appContext)
        				.setTitle(permissionTitle)
        				.setMessage(permissionMessage)
        				.setPositiveButton(android.R.string.ok, null)
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.show();
        		
                return;
            }
        }
        switch (requestCode) {
	        case CAMERA_REQ_CODE:
	            // Permission is now granted, so this call goes straight to the native camera
	            // setup.
	            setupCamera(cameraSetupCallback);
	            break;
        }
	}
	
}
