/*
 * Static helpers that check whether any of three related keyboard packages is installed, and that
 * name the download cache folder.
 */
package com.prilanor.fancykey.theme;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class Utils {
    public static boolean isFancyKeySeriesInstalled(Context context) {
        return isFancyKeyInstalled(context) || isFancyKeyGifInstalled(context) || isCameraKeyboardInstalled(context);
    }

    public static boolean isFancyKeyInstalled(Context context) {
        return isPackageInstalled(context, "com.prilanor.fancykey");
    }

    public static boolean isFancyKeyGifInstalled(Context context) {
        return isPackageInstalled(context, "com.prilanor.fancykey.gifkeyboard");
    }

    public static boolean isCameraKeyboardInstalled(Context context) {
        return isPackageInstalled(context, "com.prilanor.fancykey.myphoto");
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details, since only whether the lookup throws
            // NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only builds the path cacheDir/download and does not create the folder;
     * ThemeApplication.onCreate must have run, or getContext is null.
     */
    public static File getDownloadCacheDirectory() {
        return new File(ThemeApplication.getContext().getCacheDir(), "download");
    }
}
