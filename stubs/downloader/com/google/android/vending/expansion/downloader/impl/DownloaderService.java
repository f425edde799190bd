// Stand-in for Google's Downloader library's DownloaderService, with the licence server that it
// asks: without a network it sets its retry alarm; with one the licence server, a stand-in that
// always refuses, turns it down. It downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service
{
    private static final String TAG = "LVLDL";
    public static final long WATCHDOG_WAKE_TIMER = 60 * 1000;
    /**
     * The licence server's answer to every request.
     */
    public static final int NOT_LICENSED = 0x0231;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId)
    {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + WATCHDOG_WAKE_TIMER, pending);
            Log.i(TAG, "No network: retry alarm set for " + getAlarmReceiverClassName());
        } else {
            Log.w(TAG, "Licence check refused: " + checkLicense(getPublicKey(), getSALT()));
        }
        stopSelf(aStartId);
        return START_NOT_STICKY;
    }

    /**
     * The licence server stand-in: it refuses every key and salt.
     */
    private int checkLicense(String aPublicKey, byte[] aSalt)
    {
        return NOT_LICENSED;
    }

    @Override
    public IBinder onBind(Intent aIntent)
    {
        return null;
    }
}
