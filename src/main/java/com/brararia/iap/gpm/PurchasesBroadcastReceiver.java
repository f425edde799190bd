/*
 * Receives the purchases-updated broadcast that Purchases.resume registers it for, and asks that
 * Purchases instance to restore purchases. That request either re-runs the inventory query or, if
 * no billing helper exists yet, retries setup.
 */
package com.brararia.iap.gpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PurchasesBroadcastReceiver extends BroadcastReceiver
{
    private static String TAG = "IAP";

    private Purchases m_purchases = null;

    PurchasesBroadcastReceiver(Purchases aPurchases)
    {
        m_purchases = aPurchases;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (m_purchases != null) {
            Log.d(TAG, "Handle purchases updated intent");
            m_purchases.requestRestorePurchcases();
        } else {
            Log.w(TAG, "Can't handle purchases updated intent");
        }
    }
}
