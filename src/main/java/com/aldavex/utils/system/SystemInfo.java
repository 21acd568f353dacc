/*
 * Gathers device and app facts for environment checks: build fields, OpenGL strings, system
 * properties, file contents, the installer package and which packages, services or processes match
 * a name prefix. Every lookup goes through one application Context cached from the current Unity
 * activity. Several helpers catch lookup failures and return null or a fallback instead of
 * throwing.
 */
package com.aldavex.utils.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class SystemInfo
{
    private static Context _AppContext;

    /**
     * The context is taken on the first call and reused after that; the first call needs
     * UnityPlayer.currentActivity to be set.
     */
    public static Context GetAppContext() {
        if (_AppContext == null) {
            _AppContext = UnityPlayer.currentActivity.getApplicationContext();
        }

        return _AppContext;
    }

    /**
     * The trailing separator lets a relative name be appended directly; dtP does the same for the
     * data directory.
     */
    private static String extP() {
        return
                Environment.getExternalStorageDirectory().toString() +
                File.separatorChar;
    }

    private static String dtP() {
        return
                Environment.getDataDirectory().toString() +
                File.separatorChar;
    }

    /**
     * Collects matches for a name prefix from launcher activities tagged [0], up to 30 running
     * services tagged [1] and running processes tagged [2], each with status [3], as tab-separated
     * JSON-like records. For example, prefix a.b and a launcher package a.b.c yield one record
     * whose value is a.b.c.
     */
    private static String checkBPackageName(String path) {
        StringBuilder stringBuilder = new StringBuilder();

        Context context = GetAppContext();
        PackageManager pm = context.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : pkgAppsList) {
            if (resolveInfo.activityInfo.packageName.startsWith(path)) {
                // The tab is added only once the builder holds something, so the result never
                // begins with one.
                stringBuilder
                        .append(stringBuilder.length() == 0 ? "" : "\t")
                        .append("{\"test\":\"[0]\",\"status\":\"[")
                        .append("3")
                        .append("]\",\"value\":\"")
                        .append(resolveInfo.activityInfo.packageName)
                        .append("\"}");
            }
        }

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(30);
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                String className = serviceInfo.service.getClassName();
                if (className.startsWith(path)) {
                    stringBuilder
                            .append(stringBuilder.length() == 0 ? "" : "\t")
                            .append("{\"test\":\"[1]\",\"status\":\"[")
                            .append("3")
                            .append("]\",\"value\":\"")
                            .append(className)
                            .append("\"}");
                }
            }

            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // A null process list ends the scan early with the records gathered so far.
            if (processes == null) {
                return stringBuilder.toString();
            }

            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.processName.startsWith(path)) {
                    stringBuilder
                            .append(stringBuilder.length() == 0 ? "" : "\t")
                            .append("{\"test\":\"[2]\",\"status\":\"[")
                            .append("3")
                            .append("]\",\"value\":\"")
                            .append(processInfo.processName)
                            .append("\"}");
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * True only when the package has a launch intent that resolves to at least one default
     * activity; an uninstalled package yields no intent and so false.
     */
    private static boolean CheckLIForPack(String pack) {
        PackageManager packageManager = GetAppContext().getPackageManager();
        Intent intentQuery = packageManager.getLaunchIntentForPackage(pack);

        if (intentQuery != null) {
            List<ResolveInfo> list = packageManager.queryIntentActivities(intentQuery, PackageManager.MATCH_DEFAULT_ONLY);
            return !list.isEmpty();
        }

        return false;
    }

    /**
     * glGetString answers only on a thread with a current OpenGL ES context; the next three
     * helpers share that need.
     */
    private static String getGl() {
        return android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER);
    }

    private static String getGlV() {
        return android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VENDOR);
    }

    private static String getGlVer() {
        return android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
    }

    private static String getGlSVer() {
        return android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_SHADING_LANGUAGE_VERSION);
    }

    /**
     * Reads at most the first 1024 bytes in a single read and decodes them with the default
     * charset. A missing or unreadable file gives null. An empty file, where read returns -1, or
     * an exception leaves count at 0 and gives an empty string.
     */
    private static String getDrDt(String path) {
        File file = new File(path);

        if (file.exists() && file.canRead()) {
            byte[] data = new byte[1024];
            int count = 0;

            try {
                java.io.InputStream in = new FileInputStream(file);
                count = Math.max(in.read(data), 0);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new String(data, 0, count);
        }

        return null;
    }
    /**
     * Loads the named class through the app's class loader and calls its static get(String)
     * reflectively; any failure is printed and gives null.
     */
    private static String getProp(final String className,final String key){

        try {
            ClassLoader cl = GetAppContext().getClassLoader();
            Class<?> propertiesClass = cl.loadClass(className);

            return (String)propertiesClass.getMethod("get", String.class).invoke(propertiesClass, key);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getInstallerPackageName can itself return null, which passes through; [unknown] comes back
     * only when the lookup throws.
     */
    private static String GetIPN() {
        try {
            Context context = GetAppContext();
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }catch(Exception e) {
            e.printStackTrace();
        }

        return "[unknown]";
    }

    /**
     * This and each following B helper return one android.os.Build field, unchanged.
     */
    private static String BPr(){
        return android.os.Build.PRODUCT;
    }

    private static String BMn(){
        return android.os.Build.MANUFACTURER;
    }

    private static String BBr(){
        return android.os.Build.BRAND;
    }

    private static String BDv(){
        return android.os.Build.DEVICE;
    }

    private static String BMd(){
        return android.os.Build.MODEL;
    }

    private static String BHd(){
        return android.os.Build.HARDWARE;
    }

    private static String BFp(){
        return android.os.Build.FINGERPRINT;
    }

    private static String BBd(){
        return android.os.Build.BOARD;
    }

    private static String BBl(){
        return android.os.Build.BOOTLOADER;
    }

    private static String BHs(){
        return android.os.Build.HOST;
    }
}
