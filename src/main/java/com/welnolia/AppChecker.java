/*
 * Reports whether a package is installed and enabled on the device. An unknown package is logged
 * and reported as false.
 */
package com.welnolia;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

public class AppChecker {

	public static ArrayList apps;
	public static boolean checked = false;;
	
	public static boolean isAppEnabled(String packageName, PackageManager packageManager) {
        boolean enabled = false;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            enabled = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Missing packages end here, so callers cannot tell "not installed" from "disabled".
            Log.e("com.appvendor", "Exception : "+e.getMessage().toString());
        }
        return enabled;
    }
}
