/*
 * Wraps a native updater library for Android. initialise gathers the cache and files directory
 * paths, the app version name and a build time from a string resource. It hands the paths to
 * native code through setPaths and then starts the native updater with the rest, returning the
 * native result unchanged. The other methods forward to native calls, decoding the log bytes as
 * UTF-8 and turning connection results into the strings "true" or "false".
 */
package com.lanredex.cordova_updater_lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class Updater {
    private Context context;
    private String tempDir;
    private String docDir;
    /**
     * These native methods bind to the library loaded by the host app; calling one before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public native String initUpdaterJni(String app_version, double app_build_time, String build_state);

    public native byte [] getLogBytesJni();
    public native String getLatestInstalledURL();
    
    public native void setPaths(String temp, String doc);

    public native boolean openConnectionToPoolBoxJni(String ip, String port);

    public native boolean closeConnectionToPoolBoxJni();

    public native boolean sendMessageToIPJni(String message);

    public void printLog(String message){
        Log.d("LibraryClass", message);
    }


    public String initialise(Context ctx, String build_state){
       this.context = ctx;

        tempDir = context.getCacheDir().getAbsolutePath();
        docDir = context.getFilesDir().getAbsolutePath();

        // Paths go to native code first; then the version name, build time and state go to
        // initUpdaterJni.
        double buildTime = getApkBuildTime(context);

        setPaths(tempDir, docDir);
        Log.i("App Version", "Version is : " + getAppVersionName(context));
        return initUpdaterJni(getAppVersionName(context),buildTime, build_state);

    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public String getAppVersionName(Context context) {
        String res = "";

        try {
            res = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Strips double quotes from the UPDATER_APK_BUILD_TIME string resource, parses it and divides
     * by 1000, so a quoted "5000" gives 5.0; a missing resource gives 0.
     */
    public static double getApkBuildTime(Context context) {
        double buildTime = 0;
        try {
            buildTime = Double.parseDouble(
                    context.getString(context.getResources().getIdentifier("UPDATER_APK_BUILD_TIME", "string",
                            context.getPackageName())).replaceAll("\"", ""));

        } catch (Resources.NotFoundException e) {
            return 0;
        }
        System.out.printf("the build time is!: %.0f\n", buildTime/1000.0);
        return (buildTime/1000.0);

    }

    public String getLatestInstalledPacket(){
        return getLatestInstalledURL();
    }
    
    public String getLog(){
    	return new String(getLogBytesJni(), StandardCharsets.UTF_8);
    }

    /**
     * Converts the native boolean into "true" or "false"; UpdaterPlugin compares the result
     * against "true".
     */
    public String openConnectionToPoolBox(String ip, String port){
        if (openConnectionToPoolBoxJni(ip,port)){
            return "true";
        }
        else {
            return "false";
        }
    }

    public String closeConnectionToPoolBox(){
        if (closeConnectionToPoolBoxJni()){
            return "true";
        }
        else {
            return "false";
        }
    }

    public String sendMessageToIP(String message){
        if (sendMessageToIPJni(message)){
            return "true";
        }
        else {
            return "false";
        }
    }

}
