// Stand-in for OpenIAB's GooglePlay store: the store's catalogue and the purchases it owns, both
// empty until a call fills them, and billing that is there only when the device has Google Play.
package org.onepf.oms.appstore;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class GooglePlay
{
    public static final String VENDING_PACKAGE = "com.android.vending";

    private static Map<String, SkuDetails> s_products = new LinkedHashMap<String, SkuDetails>();
    private static Map<String, String[]> s_owned = new LinkedHashMap<String, String[]>();

    private Context m_context;

    /**
     * The key goes unused: the stand-in checks no signatures.
     */
    public GooglePlay(Context aContext, String aPublicKey)
    {
        m_context = aContext;
    }

    /**
     * Adds a product, as the store's JSON describes it, to the catalogue under its "productId".
     */
    public static void addProduct(String aSkuDetailsJson) throws JSONException
    {
        s_products.put(new JSONObject(aSkuDetailsJson).getString("productId"), new SkuDetails(aSkuDetailsJson));
    }

    /**
     * The store owns the purchase from now on; returns its "productId".
     */
    public static String addPurchase(String aPurchaseJson, String aSignature) throws JSONException
    {
        String storeSku = new JSONObject(aPurchaseJson).getString("productId");
        s_owned.put(storeSku, new String[] {aPurchaseJson, aSignature});
        return storeSku;
    }

    public static void reset()
    {
        s_products.clear();
        s_owned.clear();
    }

    public boolean isBillingAvailable()
    {
        try {
            m_context.getPackageManager().getPackageInfo(VENDING_PACKAGE, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    public SkuDetails getProduct(String aStoreSku)
    {
        return s_products.get(aStoreSku);
    }

    /**
     * Store ids to the purchase JSON and its signature.
     */
    public Map<String, String[]> getOwned()
    {
        return s_owned;
    }

    public boolean consume(String aStoreSku)
    {
        return s_owned.remove(aStoreSku) != null;
    }
}
