// Stand-in for the SSO server's ISSOLogContentProvider: the text of the SSO log sent after a login.
package com.lanvebex.plmsecssobase;

public interface ISSOLogContentProvider
{
    String onAuthenticationSuccess(String user);

    String onAuthenticationFailure(String user);
}
