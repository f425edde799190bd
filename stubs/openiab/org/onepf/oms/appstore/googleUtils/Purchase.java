// Stand-in for OpenIAB's Purchase: the store's purchase JSON, its signature and the game's id.
package org.onepf.oms.appstore.googleUtils;

public class Purchase
{
    private String m_sku;
    private String m_originalJson;
    private String m_signature;

    public Purchase(String aSku, String aOriginalJson, String aSignature)
    {
        m_sku = aSku;
        m_originalJson = aOriginalJson;
        m_signature = aSignature;
    }

    public String getSku()
    {
        return m_sku;
    }

    public String getOriginalJson()
    {
        return m_originalJson;
    }

    public String getSignature()
    {
        return m_signature;
    }
}
