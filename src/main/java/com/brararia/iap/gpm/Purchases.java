/*
 * Bridges in-app billing, through an OpenIabHelper offered only the Google Play store, to game
 * code declared as static native methods. setup reads per-store keys and SKU mappings from JSON,
 * then runSetup builds the helper on the UI thread and retries failures on a timer. Once the
 * helper exists, requestInfo and requestRestorePurchcases query the inventory for the registered
 * ids; the inventory listener reports prices, restores owned items and consumes consumables. buy
 * launches the purchase flow, whose result arrives through handleActivityResult and the purchase
 * listener. Receipt checks are delegated to native updateReceipt.
 */
package com.brararia.iap.gpm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brararia.sige.ActivityResultHandler;
import com.brararia.sige.CommonActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

@SuppressLint("SimpleDateFormat")
public class Purchases implements ActivityResultHandler
{
    final static int RC_REQUEST = 10001; // arbitrary code that sent in startIntentSenderForResult and received in onActivityResult after purchase flow.

    private static String TAG = "IAP";

    /**
     * The constructor sets this shared formatter to UTC, so expiredInSeconds and convertTime read
     * and write UTC strings in this pattern.
     */
    private static SimpleDateFormat s_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static int[] setupDelays = {1000, 3000, 10000}; // failed setup retries delays

    /**
     * Static, so keys read by setup persist across instances; the key stored under
     * "com.google.play" is the one handed to the GooglePlay store.
     */
    private static Map<String, String> storeKeys = new HashMap<String, String>();

    /**
     * Product ids registered by the game; together with m_subscriptions these are the only SKUs
     * sent in inventory queries.
     */
    private Set<String> m_purchases = null;
    private Set<String> m_subscriptions = null;
    private Set<String> m_payloads = null;
    private CommonActivity m_activity = null;
    /**
     * Set when an inventory query completes; requestRestorePurchcases refuses to run before it,
     * while requestInfo queries only until it is set.
     */
    private boolean m_ready = false;
    /**
     * Non-null only after a successful setup; available() and every billing call depend on it.
     */
    private OpenIabHelper m_helper = null;

    /**
     * Counts failed setup attempts; reset to 0 only by pause, and only when a retry timer is
     * pending.
     */
    private int m_trys = 0;
    /**
     * Must not exceed setupDelays.length, since a failed setup indexes setupDelays with m_trys
     * before incrementing it.
     */
    private int MAX_TRYS = 3;
    private Timer m_setupTimer = null;
    /**
     * Set on a setup failure and never cleared, so resume keeps calling runSetup, which does
     * nothing once m_helper exists.
     */
    private boolean m_setupFailed = false;

    private PurchasesBroadcastReceiver m_updateReceiver;

    public Purchases(CommonActivity aActivity)
    {
        m_activity = aActivity;
        m_purchases = new HashSet<String>();
        m_subscriptions = new HashSet<String>();
        m_payloads = new HashSet<String>();

        s_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Registers so that handleActivityResult receives the activity's results, which the
        // purchase flow needs in order to finish.
        m_activity.addReultHandler(this);

        Log.d(TAG, "create Purchases instance...");
    }

    private List<String> GetSkuList(Set<String> aSet)
	{
		List<String> result = new ArrayList<String>(aSet);
		for (String storeId : aSet) {
			result.add(storeId);
		}
		return result;
	}

    private String nextPayload()
    {
        return "";
    }

    private String convertTime(long aTimeStamp)
    {
        return s_dateFormatter.format(new Date(aTimeStamp));
    }

    /**
     * Adds one month to a UTC start date in the formatter's pattern when aExpirationPeriod is 0,
     * and one year for any other value, then returns the seconds left until that point. For
     * example, a start 10 days ago with period 0 and a 30-day month leaves 20 days, 1728000
     * seconds. A time already passed and an unparseable date both give 0.
     */
    public int expiredInSeconds(String aStartDate, int aExpirationPeriod)
    {
        try {
            Calendar expirationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            expirationTime.setTimeInMillis(s_dateFormatter.parse(aStartDate).getTime());
            if (aExpirationPeriod == 0) { // month
                expirationTime.add(Calendar.MONTH, 1);
            }
            else { // year
                expirationTime.add(Calendar.YEAR, 1);
            }
            long diffInMs = expirationTime.getTimeInMillis() - Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            if (seconds > 0) {
                return (int)seconds;
            }
        }
        catch(ParseException e) {
        }
        return 0;
    }

    /**
     * Expired means no seconds are left, which also covers a start date that fails to parse.
     */
    public boolean isExpired(String aStartDate, int aExpirationPeriod)
    {
        return expiredInSeconds(aStartDate, aExpirationPeriod) <= 0;
    } 

    /**
     * These native methods are the game's side of the bridge: Java reports store data and results
     * to them, and isConsumable and updateReceipt let native code decide consumption and receipt
     * acceptance.
     */
    public static native void updateInfo(String aStoreId, String aTitle, String aDescription, String aPrice, String aCurrencyCode);

    public static native boolean isConsumable(String aStoreId);

    public static native void restoreBought(String aStoreId, boolean aExpired);

    public static native void bought(String aStoreId);

    public static native void failed(String aStoreId, int aError, String aText);

    public static native void purchasesReady();

    public static native void iapReady(boolean aSuccess);

    public static native boolean updateReceipt(String aReceipt, String aSignature);

    public boolean available()
    {
        return m_helper != null;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    private static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as "FF"
            // instead of giving a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private boolean isSubscription(String aStoreId)
    {
        return m_subscriptions.contains(aStoreId);
    }

    /**
     * Does nothing until setup has succeeded. Subscription ids launch the flow with the SUBS item
     * type and others with the helper's default type; the outcome arrives later through
     * handleActivityResult and mPurchaseFinishedListener. An IllegalStateException from the helper
     * is swallowed, so the native side then receives no callback.
     */
    public void buy(final String aStoreId)
    {
        if (available()) {

            final boolean subscription = isSubscription(aStoreId);

            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    try {
                        if (subscription) {
                            m_helper.launchPurchaseFlow(m_activity, aStoreId, IabHelper.ITEM_TYPE_SUBS, 
                                        RC_REQUEST, mPurchaseFinishedListener, nextPayload());
                        } else {
                            m_helper.launchPurchaseFlow(m_activity, aStoreId, RC_REQUEST, 
                                        mPurchaseFinishedListener, nextPayload());
                        }
                    } catch (IllegalStateException e) {
                    }
                }
            });
        }
    }

    /**
     * Expects an object keyed by store name, each value an object with an optional "key" and an
     * optional "mapping" from SKU ids to store-specific ids. Malformed JSON, or a store value that
     * is not an object, logs an error and skips runSetup; keys stored before the error stay in
     * storeKeys.
     */
    public void setup(String setupData)
    {
        try {
        
            JSONObject setupJson = new JSONObject(setupData);

            Iterator<String> keys = setupJson.keys();
            String storeName, storeKey;

            while (keys.hasNext()) {

                storeName = keys.next();

                JSONObject storeObject = setupJson.getJSONObject(storeName);

                storeKey = storeObject.optString("key");

                if (!storeKey.isEmpty()) {
                    storeKeys.put(storeName, storeKey);
                }

                JSONObject mapping = storeObject.optJSONObject("mapping");

                if (mapping != null) {
                    String from, to;
                    Iterator<String> it = mapping.keys();
                    while (it.hasNext()) {
                        from = it.next();
                        to = mapping.optString(from);
                        if (!from.isEmpty() && !to.isEmpty()) {
                            // Registers the translation from the game's id to this store's id;
                            // pairs with an empty side are skipped.
                            OpenIabHelper.mapSku(from, storeName, to);
                        }
                    }
                }
            }
            
        } catch (JSONException e) {
            Log.e(TAG, "JSON parse error: " + e.getMessage());
            return;
        }

        runSetup();
    }

    private void runSetup()
    {
        // Skips when a helper already exists or MAX_TRYS setups have failed. A pending retry timer
        // is cancelled first, so a direct call and a delayed retry don't both start a setup.
        if (m_helper == null && m_trys < MAX_TRYS) {

            if (m_setupTimer != null) {
                m_setupTimer.cancel();
                m_setupTimer = null;
            }

            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    OpenIabHelper.Options options = new OpenIabHelper.Options();
                    options.verifyMode = 0;
                    options.checkInventory = false;
                    options.storeKeys = storeKeys;
                    options.availableStores = new ArrayList<>();
                    // Google Play is the only store offered, built with the key stored under
                    // "com.google.play"; Map.get gives null if setup supplied none.
                    options.availableStores.add(new GooglePlay(m_activity, storeKeys.get("com.google.play")));
                    
                    final OpenIabHelper helper = new OpenIabHelper(m_activity, options);

                    helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                m_setupFailed = true;
                                Log.d(TAG, "Problem setting up in-app billing: " + result);
                                m_setupTimer = new Timer("IAPSetupTimer");
                                // Schedules the next try with the delay for this attempt before
                                // counting it: the first failure waits 1000 ms, the second 3000
                                // and the third 10000, after which m_trys is 3 and the delayed
                                // runSetup does nothing.
                                m_setupTimer.schedule(new DelayedSetup(Purchases.this), setupDelays[m_trys]);
                                m_trys++;
                            } else {
                                m_helper = helper;
                            }
                            // Native code hears about every attempt, so a failing setup reports
                            // false once per failed try.
                            iapReady(result.isSuccess()); 
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs on the Timer's own thread; runSetup itself moves the helper work onto the UI thread.
     */
    private class DelayedSetup extends TimerTask
    {
        Purchases m_purchases;

        public DelayedSetup(Purchases aPurchases)
        {
            m_purchases = aPurchases;
        }

        public void run()
        {
            m_purchases.runSetup();
        }
    }

    /**
     * Without a helper, pause then resume cancels any pending retry, resetting the count, and
     * re-runs setup if it failed before. Before the first completed inventory query, the request
     * is only logged. Otherwise it queries owned purchases without SKU details, so
     * mGotInventoryListener restores items but reports no prices.
     */
    public void requestRestorePurchcases()
    {
        if (!available()) {
            pause();
            resume();
        } else if (!m_ready) {
            Log.w(TAG, "Can't restore purhcases when not initialized...");
        } else {

            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    try {
                        m_helper.queryInventoryAsync(false, new ArrayList<String>(m_purchases), 
                                new ArrayList<String>(m_subscriptions), mGotInventoryListener);
                    } catch (IllegalStateException e) {
                    }
                }
            });
        }
    }

    /**
     * Uses the same restart path as requestRestorePurchcases when no helper exists. Otherwise it
     * queries with SKU details only while m_ready is false; after the first completed query it
     * does nothing.
     */
    public void requestInfo()
    {
        if (!available()) {
            pause();
            resume();
        } else if (!m_ready) {

            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    try {
                        m_helper.queryInventoryAsync(true, new ArrayList<String>(m_purchases), 
                                new ArrayList<String>(m_subscriptions), mGotInventoryListener);
                    } catch (IllegalStateException e) {
                    }
                }
            });
        }
    }

    /**
     * Ids must be registered before an inventory query, because only registered ids are queried.
     */
    public void registerPurchase(String aStoreId)
    {
        if (!m_purchases.contains(aStoreId)) {
            m_purchases.add(aStoreId);
        }
    }

    /**
     * This set also decides which purchase flow buy uses and which owned purchases the inventory
     * listener treats as subscriptions.
     */
    public void registerSubscription(String aStoreId)
    {
        if (!m_subscriptions.contains(aStoreId)) {
            m_subscriptions.add(aStoreId);
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
        {
            // The work is posted to the UI thread, as in the other billing listeners, so state
            // changes and native calls happen there.
            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if(result.isFailure()) {
                        Log.e(TAG, "Failed to query inventory: " + result);
                        return;
                    }

                    boolean infoUpdated = false;

                    // Prices are present only when the query asked for SKU details; purchasesReady
                    // is signalled at the end only in that case.
                    if (inventory.mSkuMap.size() > 0) {
                        infoUpdated = true;
                    }

                    for (Map.Entry<String, SkuDetails> entry : inventory.mSkuMap.entrySet()) {
                        SkuDetails details = entry.getValue();
                        String currencyCode = "";

                        try {
                            // The currency code comes from the raw SKU JSON; a parse error leaves
                            // it empty, but the item is still reported.
                            currencyCode = new JSONObject(details.getJson()).optString("price_currency_code");
                        } catch (JSONException e) {
                            Log.e(TAG, "JSON parse error: " + e.getMessage());
                        }

                        updateInfo(entry.getKey(), details.getTitle(), details.getDescription(), details.getPrice(), currencyCode);
                    }

                    Set<String> restoredSubs = new HashSet<String>();

                    for (Map.Entry<String, Purchase> entry : inventory.mPurchaseMap.entrySet()) {
                        // Purchases whose receipt the native check rejects are ignored entirely.
                        if (verifyDeveloperPayload(entry.getValue())) {
                            if(!isConsumable(entry.getKey())) {
                                if (isSubscription(entry.getKey())) {
                                    boolean purchaseExpired = false;

                                    Purchase p = entry.getValue();

                                    try {
                                        JSONObject o = new JSONObject(p.getOriginalJson());
                                        // A subscription counts as purchaseExpired when its
                                        // purchaseState differs from 2; a missing field defaults
                                        // to 2 and so does not count.
                                        purchaseExpired = o.optInt("purchaseState", 2) != 2;
                                    } catch (JSONException e) {
                                        Log.e(TAG, "JSON parse error: " + e.getMessage());
                                    }

                                    if (purchaseExpired) {
                                        if (!restoredSubs.contains(entry.getKey())) {
                                            restoredSubs.add(entry.getKey());
                                        }
                                    }
                                } else { // one-time buy
                                    // Owned non-consumables are restored with true as the second
                                    // argument.
                                    restoreBought(entry.getKey(), true);
                                }
                            } else {
                                try {
                                    // Owned consumables are consumed again, and
                                    // mConsumeFinishedListener then reports them through bought.
                                    m_helper.consumeAsync(entry.getValue(), mConsumeFinishedListener);    
                                } catch(IllegalStateException e) {
                                    // Returning here skips the subscription refresh and leaves
                                    // m_ready unset, so a later requestInfo can query again.
                                    return;
                                }
                            }
                        }
                    }

                    // Every registered subscription is reported, with true only for the ids
                    // collected above, so a subscription absent from the inventory gets false.
                    for (String storeId : m_subscriptions) {
                        // refresh subs state according current purchase information 
                        restoreBought(storeId, restoredSubs.contains(storeId));
                    }
                    // Set even when the query carried no SKU details, and from then on requestInfo
                    // no longer queries.
                    m_ready = true;
                    if (infoUpdated) {
                        purchasesReady();
                    }
                }
            });
        }
    };

    /**
     * bought fires only after a successful consume whose receipt native code accepts again.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result)
        {
            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Error while consuming: " + result);
                    } else if (!verifyDeveloperPayload(purchase)) {
                        Log.e(TAG, "Error while consuming: purchase verification failed!");
                    } else {
                        bought(purchase.getSku());
                    }
                }
            });
        }
    };

    /**
     * A null purchase yields failed with an empty store id, and a failed result or a rejected
     * receipt yields failed with the SKU. Accepted consumables go through consumeAsync, so their
     * bought call comes from mConsumeFinishedListener; other purchases call bought directly.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) 
        {
            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if (purchase == null) {
                        failed("", result.getResponse(), result.getMessage());
                    } else {
                        String storeId = purchase.getSku();
                        if (result.isFailure()) {
                            failed(storeId, result.getResponse(), result.getMessage());
                        } else if (!verifyDeveloperPayload(purchase)) {
                            failed(storeId, IabHelper.IABHELPER_VERIFICATION_FAILED, "Verification failed.");
                        } else {
                            if (isConsumable(storeId)) {
                                try {
                                    m_helper.consumeAsync(purchase, mConsumeFinishedListener);    
                                } catch(IllegalStateException e) {
                                }
                            } else {
                                bought(storeId);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Acceptance rests entirely on native updateReceipt, given the purchase's original JSON and
     * its signature.
     */
    boolean verifyDeveloperPayload(Purchase p)
    {
        return updateReceipt(p.getOriginalJson(), p.getSignature());
    }

    /**
     * Cancelling a pending retry also resets m_trys, so the next runSetup gets a full round of
     * attempts. The update receiver is unregistered so that no broadcasts arrive while paused.
     */
    public void pause()
    {
        if (m_setupTimer != null) {
            m_setupTimer.cancel();
            m_setupTimer = null;
            m_trys = 0;
        }

        if (m_updateReceiver != null) {
            Log.d(TAG, "destroy PurchasesBroadcastReceiver!");
            m_activity.unregisterReceiver(m_updateReceiver);
            m_updateReceiver = null;
        }
    }

    /**
     * Retries setup only after a failure, then registers a receiver for the Play Store's
     * PURCHASES_UPDATED broadcast; the null check stops a second resume from registering it twice.
     */
    public void resume()
    {
        if (m_setupFailed) {
            runSetup();
        }

        if (m_updateReceiver == null) {
            Log.d(TAG, "create PurchasesBroadcastReceiver!");
            m_updateReceiver = new PurchasesBroadcastReceiver(this);
            IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            m_activity.registerReceiver(m_updateReceiver, promoFilter);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        try {
            // Returns true only when the helper claims the result; a missing helper or an
            // IllegalStateException gives false.
            if (m_helper != null && m_helper.handleActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        } catch(IllegalStateException e) {
        }
        return false;
    }
}
