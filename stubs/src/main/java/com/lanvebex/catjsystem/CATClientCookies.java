// Stand-in for the web framework's CATClientCookies: the cookie jar of the HTTP client (HttpConnection).
package com.lanvebex.catjsystem;

import java.util.Vector;

public class CATClientCookies
{
    private static CATClientCookies instance = new CATClientCookies();

    private Vector cookies = new Vector();

    public static CATClientCookies getInstance()
    {
        return instance;
    }

    public void clearCookies()
    {
        cookies.removeAllElements();
    }

    public void addCookie(String cookie)
    {
        cookies.addElement(cookie);
    }

    public String[] getCookies()
    {
        return (String[]) cookies.toArray(new String[0]);
    }
}
