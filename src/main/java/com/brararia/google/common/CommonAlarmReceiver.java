package com.brararia.google.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the downloader's retry alarm and starts the download service when the expansion file
 * is still missing.
 */
public abstract class CommonAlarmReceiver extends BroadcastReceiver
{
    private static String TAG = "Downloader";

    public abstract Class<?> downloadServiceClass();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, downloadServiceClass());
        } catch (NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + e.getMessage());
        }
    }
}
