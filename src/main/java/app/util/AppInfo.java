/*
 * Reports the app's version name and the device OS version. readVersionName returns the cached
 * name once initVersionName has stored it, and otherwise asks the package manager. If that fails,
 * the error is reported and an empty string is returned.
 */
package app.util;

import android.content.Context;
import android.os.Build;


public final class AppInfo {

    private static String versionName = "";
    public static final String getVersionName() {
        return versionName;
    }
    public static final String readVersionName(Context context) {
        String value = "";
        try {
            if (!StringUtils.isEmpty(versionName)) {
                value = versionName;
            } else {
                value = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (Exception exception) {
            ErrorReporter.report(context, exception);
        }
        return value;
    }

    public static void initVersionName(Context context) {
        AppInfo.versionName = AppInfo.readVersionName(context);
    }

    public static final String getSystemVersion() {
        // Formats the release string, then " / ", then the SDK level number.
        return Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT;
    }

}
