/*
 * Cordova plugin that lets JavaScript drive the native updater and decides which page the web view
 * loads. initialize loads the native library and reads the stored build state. onStart, on its
 * first run, either marks the robot activity or loads the saved launch URL for that state and
 * extracts a revision number from it. onStop saves the URL of the newest installed packet for the
 * current state. JS actions set the state, start the updater once per state, report the revision
 * and log, resize the web view, and run pool box calls on the Cordova thread pool.
 */
package com.lanredex.updater;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanredex.cordova_updater_lib.Updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that maps JS actions onto Updater. It keeps the build state in buildState.txt under
 * the app files directory, and the saved launch URL of each build state in <state>/customurl.txt there.
 */
public class UpdaterPlugin extends CordovaPlugin {
    private Updater myPluginInterface = new Updater();
    private Activity cordovaActivity;
    private Context appContext;
    /**
     * Ends with a slash so that state names and file names can be appended directly, as
     * writeNewURL and checkNewURL do.
     */
    private String savedPathToBuildState = "";
    private String buildFilename = "buildState.txt";
    private String urlFilename = "customurl.txt";
    /**
     * Last state passed to the native initialise; it starts empty, so the first
     * initialiseOnStartup runs for any state that differs from it.
     */
    private String savedBuildState = "";
    private String buildState = "";
    /**
     * Set on the first onStart so that later onStart calls do nothing.
     */
    private boolean didStartApp = false;
    /**
     * True when the top activity name contains pgmultiview; it blocks initialiseOnStartup and
     * makes the next onStop skip saving.
     */
    private boolean inRobotApp = false;
    private String savedURL;
    /**
     * Digits after "_r" in the saved URL loaded by onStart; empty until such a URL is loaded.
     */
    private String revisionNumber = "";
    private CordovaWebView mainWebView;
    private View view;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Loads the library behind Updater's native methods; this must come before any Updater
        // call.
        System.loadLibrary("updater-plugin-lib");
        appContext = cordova.getContext();

        savedPathToBuildState = appContext.getFilesDir().getAbsolutePath() + "/";
        Log.d("updater", "Location of the directory : " + savedPathToBuildState);

         mainWebView = webView;
         view = mainWebView.getView();
        cordovaActivity = cordova.getActivity();

        // Read once here; onStart rereads it after a possible reset to production.
        buildState = checkBuildState(savedPathToBuildState);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, which Cordova reports to JS as an invalid action. setBuild
        // and initialiseOnStartup never answer the callback.
        if (action.equals("setBuild")) {
            setBuild(args.getString(0));
            return true;
        } else if (action.equals("initialiseOnStartup")) {
        	initialiseOnStartup();
        	return true;
        } else if (action.equals("getRevision")) {
            getRevision(callbackContext);
        	return true;
        } else if (action.equals("getLog")) {
            getLog(callbackContext);
        	return true;
        } else if (action.equals("changeResolution")){
            // Both arguments arrive as strings and are parsed to pixel sizes, width first.
            changeResolution(Integer.parseInt(args.getString(0)), Integer.parseInt(args.getString(1)), callbackContext);
            return true;
        } else if (action.equals("openConnectionToPoolBox")){
            openConnectionToPoolBox(args.getString(0), args.getString(1), callbackContext);
            return true;
            }else if (action.equals("closeConnectionToPoolBox")){
            closeConnectionToPoolBox(callbackContext);
            return true;
        } else if (action.equals("poolCoverMotion")){
            poolCoverMotion(args.getString(0),callbackContext);
            return true;
        }
        return false;
    }

    private void getRevision(CallbackContext callbackContext){
        Log.d("revision", "REVISION NUMBER " + this.revisionNumber);
        // Sends whatever onStart parsed, which is empty if no saved URL was loaded.
        callbackContext.success(this.revisionNumber);
    }

    private void getLog(CallbackContext callbackContext){
        // Sends the native log, already decoded as UTF-8 by Updater.getLog.
        callbackContext.success(myPluginInterface.getLog());
    }

    private void changeResolution(final int width, final int height, final CallbackContext callbackContext) {
        Log.d("updater", "changing resolution");


        // The layout change is posted to the UI thread because views may only be changed there.
        // Success is sent at once, before the new size takes effect.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = height;
                params.width = width;

                view.setLayoutParams(params);

            }
        });

        callbackContext.success("success");
    }
    private void openConnectionToPoolBox(final String ip, final String port, final CallbackContext callbackContext) {

        // The native call runs on Cordova's thread pool, off the WebView thread, and the callback
        // fires when it returns.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if(myPluginInterface.openConnectionToPoolBox(ip,port).equals("true")){
                    callbackContext.success("OK");
                }
                else{
                    callbackContext.error("Failed to connect");
                }
            }
        });
    }

    private void closeConnectionToPoolBox(final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if(myPluginInterface.closeConnectionToPoolBox().equals("true")){
                    callbackContext.success("OK");
                }
                else{
                    callbackContext.error("Failed to connect");
                }
            }
        });
    }

    private void poolCoverMotion(final String messageString, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if(myPluginInterface.sendMessageToIP(messageString).equals("true")){
                    callbackContext.success("OK");
                }
                else{
                    callbackContext.error("Failed to send");
                }
            }
        });
    }


    /**
     * openFileOutput opens buildState.txt in the files directory, the same file as filePath, and
     * truncates it, so the value replaces any old state. Both branches write the value and close
     * the writer.
     */
    private void setBuild(String value){
        File filePath = new File(savedPathToBuildState, buildFilename);


        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter
                    (appContext.openFileOutput(buildFilename, Context.MODE_PRIVATE));

                if (filePath.exists()) {
                    Log.d("updater", "FILE ALREADY EXISTS OVERWRITING : " + value);
                    outputStreamWriter.write(value);
                    outputStreamWriter.close();
                } else {
                    Log.d("updater", "FILE DOESNT EXIST CREATING NEW ONE AT : " + savedPathToBuildState + " WITH STATE : " + value);
                    filePath.createNewFile();
                    outputStreamWriter.write(value);
                    outputStreamWriter.close();
                }

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }


    /**
     * Starts the native updater only outside the robot app and only when the state differs from
     * the last one used, so repeated calls for one state do nothing.
     */
    private void initialiseOnStartup(){
        String result = "";

        if (!inRobotApp && !buildState.equals(savedBuildState) ) {
            savedBuildState = buildState;

            result = myPluginInterface.initialise(cordova.getActivity().getApplicationContext(), buildState);


            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(cordova.getActivity());
            // Keeps only the launch URL's last path segment: for a launch URL ending in
            // /index.html, originUrl is index.html.
            int index = parser.getLaunchUrl().lastIndexOf("/");
            String originUrl = parser.getLaunchUrl().substring(index + 1, parser.getLaunchUrl().length());

            if (result.length() > 0) {
                String combined = "file://" + result + originUrl;
                writeNewURL(combined, buildState);
                Log.i("updater", "WROTE NEW URL TO SAVE FILE "+ combined);
            }else{
                Log.d("updater", "NO INSTALLED UPDATES RUNNING FROM STORE BUILD");
            }
        }



    }

    @Override
    public void onStart(){
if(!didStartApp) {
    didStartApp = true;
    // getRunningTasks(1) returns the top task, and the name of its top activity decides between
    // the robot flow and the normal flow.
    ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    String activityName = am.getRunningTasks(1).get(0).topActivity.toString();

    if (activityName.contains("pgmultiview")) {
        Log.d("updater", "LOADING ROBOT APP");
        inRobotApp = true;
    } else {
        //check if url to load is saved
        String version = myPluginInterface.getAppVersionName(appContext);
        // Looked up under the state read in initialize.
        String savedURL = checkNewURL(savedPathToBuildState, buildState);
        // A saved URL that lacks the current version name is treated as stale. The state is reset
        // to production, and the saved URLs of both debug and production are blanked.
        if (!savedURL.contains(version) && !savedURL.equals("")) {
            setBuild("production");
            writeNewURL("", "debug");
            writeNewURL("", "production");
        }

        // savedURL is not reread here, but a stale URL fails the version test below, so nothing is
        // loaded.
        buildState = checkBuildState(savedPathToBuildState);

        if (!savedURL.equals("") && savedURL.contains(version)) {

            Log.d("updater", "LOADING NEW URL : " + savedURL);


            // false keeps the existing plugin instances, this one included.
            mainWebView.loadUrlIntoView(savedURL, false);


            int index = 0;
            if (savedURL.contains("_r")) {
                index = savedURL.indexOf("_r") + 2;
            }

            revisionNumber = "";

            char tempChar = savedURL.charAt(index);

            while (Character.isDigit(tempChar)) {
                revisionNumber += tempChar;
                tempChar = savedURL.charAt(++index);
            }
        }
    }
}

    }

    @Override
    public void onStop(){

// The first stop after entering the robot app only clears the flag. Otherwise a non-empty latest
// installed packet is joined with the launch page name, as in initialiseOnStartup, and saved for
// the current state so the next onStart can load it.
if(inRobotApp) {
    inRobotApp = false;
}else {
    String latestPacket = myPluginInterface.getLatestInstalledPacket();
    if(!latestPacket.equals("")){
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(cordova.getActivity());
        int index = parser.getLaunchUrl().lastIndexOf("/");
        String originUrl = parser.getLaunchUrl().substring(index + 1, parser.getLaunchUrl().length());
        String combined = "file://" + latestPacket + originUrl;
        writeNewURL(combined, buildState);

        Log.i("updater", "WROTE NEW URL TO SAVE FILE "+ combined);

    }else{
        Log.d("updater", "NO URL TO SAVE");
    }
}
    }

    /**
     * Returns the stored state with line breaks dropped, "production" when the file is absent, or
     * an empty string if reading fails.
     */
    private String checkBuildState(String filePath) {

        String ret = "";
        File buildStateFile = new File(filePath, buildFilename);
        if(buildStateFile.exists()) {
            try {
                InputStream inputStream = appContext.openFileInput(buildFilename);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            } catch (FileNotFoundException e) {

                Log.e("login activity", "File not found: " + e.toString());
            } catch (IOException e) {
                Log.e("login activity", "Can not read file: " + e.toString());
            }
            Log.d("updater", "READ FROM FILE SETTING TO : " + ret);
        }else{
            Log.d("updater", "NO BUILD FILE SETTING TO : production");
            ret = "production";
        }

        return ret;
    }

    /**
     * Writes url into <stage>/customurl.txt, creating the directory first. FileOutputStream
     * creates or truncates the file, so an empty url blanks the saved entry, which onStart relies
     * on when resetting.
     */
    private void writeNewURL(String url, String stage){

        File dirPath = new File(savedPathToBuildState + stage);
        if(!dirPath.isDirectory()){
            dirPath.mkdirs();
        }
         File filePath = new File(savedPathToBuildState + stage + "/", urlFilename);

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter
                    (new FileOutputStream(filePath));

            if (filePath.exists()) {
                Log.d("updater", "FILE ALREADY EXISTS OVERWRITING : " + url);
                outputStreamWriter.write(url);
                outputStreamWriter.close();
            } else {
                Log.d("updater", "FILE DOESNT EXIST CREATING NEW ONE AT : " + savedPathToBuildState + " WITH STATE : " + url);
                filePath.createNewFile();
                outputStreamWriter.write(url);
                outputStreamWriter.close();
            }

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    /**
     * Returns the saved URL for a state with line breaks dropped, or an empty string when the file
     * is missing or unreadable.
     */
    private String checkNewURL(String filePath, String state) {

        String ret = "";
        File urlFile = new File(filePath + state + "/", urlFilename);
        Log.d("updater", "CHECKING FILE TO SEE IF URL IS SAVED : " +filePath + state + "/" + urlFilename);
        if(urlFile.exists()) {

            try {
                InputStream inputStream = new FileInputStream(urlFile);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            } catch (FileNotFoundException e) {

                Log.e("login activity", "File not found: " + e.toString());
            } catch (IOException e) {
                Log.e("login activity", "Can not read file: " + e.toString());
            }
            Log.d("updater", "READ FROM FILE SETTING URL TO : " + ret);
        }else{
            Log.d("updater", "NO URL FOUND");

        }

        return ret;
    }

    /**
     * mkdir creates only the last element of the path, so the parent directory must already exist.
     */
    public static void createDir(String path){
        File f1 = new File(path);
        f1.mkdir();
    }


}
