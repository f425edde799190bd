// Stand-in for OpenIAB's IabResult: a store's response code and its message.
package org.onepf.oms.appstore.googleUtils;

public class IabResult
{
    private int m_response;
    private String m_message;

    /**
     * Unlike OpenIAB, this never adds the response description to the message.
     */
    public IabResult(int aResponse, String aMessage)
    {
        m_response = aResponse;
        m_message = aMessage;
    }

    public int getResponse()
    {
        return m_response;
    }

    public String getMessage()
    {
        return m_message;
    }

    public boolean isSuccess()
    {
        return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + m_message + " (response: " + m_response + ")";
    }
}
