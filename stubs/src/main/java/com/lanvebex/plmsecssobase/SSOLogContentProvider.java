// Stand-in for the SSO server's log content provider: one line of SSO log for a login.
package com.lanvebex.plmsecssobase;

import java.util.Date;

public class SSOLogContentProvider implements ISSOLogContentProvider
{
    public String onAuthenticationSuccess(String user)
    {
        return new Date() + " SSO authentication success for user '" + user + "'";
    }

    public String onAuthenticationFailure(String user)
    {
        return new Date() + " SSO authentication failure (authenticated user '" + user + "')";
    }
}
