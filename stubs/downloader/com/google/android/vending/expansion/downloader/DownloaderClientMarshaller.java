// Stand-in for Google's Downloader library: starts the download service when the main expansion
// file is missing from the app's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context aContext, Intent aIntent, Class<?> aServiceClass)
            throws NameNotFoundException
    {
        int versionCode = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
        String fileName = "main." + versionCode + "." + aContext.getPackageName() + ".obb";
        // With no shared storage there is no OBB folder, and so no expansion file.
        File obbDir = aContext.getObbDir();
        if (obbDir != null && new File(obbDir, fileName).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(aContext, aServiceClass);
        if (aIntent.getExtras() != null) {
            service.putExtras(aIntent.getExtras());
        }
        aContext.startService(service);
        return DOWNLOAD_REQUIRED;
    }
}
