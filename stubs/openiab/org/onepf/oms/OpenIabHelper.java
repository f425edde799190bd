// Stand-in for the OpenIAB library's OpenIabHelper over the GooglePlay stand-in: setup, inventory,
// consuming and the purchase flow, each answered on the main looper. It checks no signatures: the
// engine's updateReceipt is the app's check. The game's ids are mapped to store ids on the way out
// and back on the way in.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper
{
    public static final String NAME_GOOGLE = "com.google.play";
    public static final String ACTION_PURCHASE = "org.onepf.oms.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Keyed by store name + "/" + id.
     */
    private static Map<String, String> s_toStore = new HashMap<String, String>();
    private static Map<String, String> s_fromStore = new HashMap<String, String>();

    public static class Options
    {
        /**
         * verifyMode and checkInventory are never read in this stub, while OpenIAB uses them to
         * decide on signature checks and on checking the stores' inventories during setup.
         */
        public int verifyMode;
        public boolean checkInventory;
        public Map<String, String> storeKeys;
        /**
         * Holds only GooglePlay objects here, where OpenIAB takes any Appstore.
         */
        public List<GooglePlay> availableStores;
    }

    private Options m_options;
    private GooglePlay m_store = null;
    private Handler m_handler = new Handler(Looper.getMainLooper());

    private int m_requestCode;
    private IabHelper.OnIabPurchaseFinishedListener m_purchaseListener = null;

    public OpenIabHelper(Context aContext, Options aOptions)
    {
        // The context is dropped here, whereas OpenIAB keeps it to reach the stores' billing
        // services.
        m_options = aOptions;
    }

    public static void mapSku(String aSku, String aStoreName, String aStoreSku)
    {
        s_toStore.put(aStoreName + "/" + aSku, aStoreSku);
        s_fromStore.put(aStoreName + "/" + aStoreSku, aSku);
    }

    public static void resetSkuMappings()
    {
        s_toStore.clear();
        s_fromStore.clear();
    }

    private static String storeSku(String aSku)
    {
        return s_toStore.getOrDefault(NAME_GOOGLE + "/" + aSku, aSku);
    }

    private static String sku(String aStoreSku)
    {
        return s_fromStore.getOrDefault(NAME_GOOGLE + "/" + aStoreSku, aStoreSku);
    }

    private void checkSetupDone()
    {
        if (m_store == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener aListener)
    {
        for (GooglePlay store : m_options.availableStores) {
            if (store.isBillingAvailable()) {
                m_store = store;
            }
        }
        final IabResult result = m_store != null ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        m_handler.post(() -> aListener.onIabSetupFinished(result));
    }

    /**
     * Every owned purchase; with aQuerySkuDetails, the details of each asked id that the catalogue
     * holds.
     */
    public void queryInventoryAsync(boolean aQuerySkuDetails, List<String> aItemSkus, List<String> aSubsSkus,
            final IabHelper.QueryInventoryFinishedListener aListener)
    {
        checkSetupDone();
        final Inventory inventory = new Inventory();
        for (Map.Entry<String, String[]> owned : m_store.getOwned().entrySet()) {
            String sku = sku(owned.getKey());
            inventory.mPurchaseMap.put(sku, new Purchase(sku, owned.getValue()[0], owned.getValue()[1]));
        }
        if (aQuerySkuDetails) {
            List<String> skus = new ArrayList<String>(aItemSkus);
            skus.addAll(aSubsSkus);
            for (String sku : skus) {
                SkuDetails details = m_store.getProduct(storeSku(sku));
                if (details != null) {
                    inventory.mSkuMap.put(sku, details);
                }
            }
        }
        m_handler.post(() -> aListener.onQueryInventoryFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void consumeAsync(final Purchase aPurchase, final IabHelper.OnConsumeFinishedListener aListener)
    {
        checkSetupDone();
        final IabResult result = m_store.consume(storeSku(aPurchase.getSku()))
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + aPurchase.getSku())
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + aPurchase.getSku());
        m_handler.post(() -> aListener.onConsumeFinished(aPurchase, result));
    }

    public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode,
            IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload)
    {
        launchPurchaseFlow(aActivity, aSku, IabHelper.ITEM_TYPE_INAPP, aRequestCode, aListener, aPayload);
    }

    /**
     * Opens the store's purchase screen; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity aActivity, String aSku, String aItemType, int aRequestCode,
            IabHelper.OnIabPurchaseFinishedListener aListener, String aPayload)
    {
        checkSetupDone();
        m_requestCode = aRequestCode;
        m_purchaseListener = aListener;
        aActivity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", storeSku(aSku))
                .putExtra("type", aItemType).putExtra("developerPayload", aPayload), aRequestCode);
    }

    /**
     * False when no purchase flow waits for this request code.
     */
    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        checkSetupDone();
        if (m_purchaseListener == null || aRequestCode != m_requestCode) {
            return false;
        }
        final IabHelper.OnIabPurchaseFinishedListener listener = m_purchaseListener;
        m_purchaseListener = null;

        String json = aData != null ? aData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
        Purchase purchase = null;
        IabResult result;
        if (aResultCode == Activity.RESULT_OK && json != null) {
            try {
                String signature = aData.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                purchase = new Purchase(sku(GooglePlay.addPurchase(json, signature)), json, signature);
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (aResultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        final Purchase finished = purchase;
        final IabResult finishedResult = result;
        m_handler.post(() -> listener.onIabPurchaseFinished(finishedResult, finished));
        return true;
    }
}
