// Stand-in for the SSO server's SSOCredential: one named credential value of an application.
package com.lanvebex.plmsecssobase;

public class SSOCredential
{
    private String credentialName;
    private String credentialValue;
    private String credentialApplicationType;

    public String getCredentialName()
    {
        return credentialName;
    }

    public void setCredentialName(String credentialName)
    {
        this.credentialName = credentialName;
    }

    public String getCredentialValue()
    {
        return credentialValue;
    }

    public void setCredentialValue(String credentialValue)
    {
        this.credentialValue = credentialValue;
    }

    public void setCredentialApplicationType(String credentialApplicationType)
    {
        this.credentialApplicationType = credentialApplicationType;
    }
}
