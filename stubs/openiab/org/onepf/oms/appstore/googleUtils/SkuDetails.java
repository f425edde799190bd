// Stand-in for OpenIAB's SkuDetails: a product as the store's JSON describes it.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike OpenIAB's SkuDetails, this offers no getSku or getType.
 */
public class SkuDetails
{
    private String m_json;
    private JSONObject m_object;

    public SkuDetails(String aJson) throws JSONException
    {
        m_json = aJson;
        m_object = new JSONObject(aJson);
    }

    public String getJson()
    {
        return m_json;
    }

    public String getTitle()
    {
        return m_object.optString("title");
    }

    public String getDescription()
    {
        return m_object.optString("description");
    }

    public String getPrice()
    {
        return m_object.optString("price");
    }
}
