// Stand-in for the web framework's CATCookieFilterManager: the registry of cookie filters of the transport.
package com.lanvebex.catjsystem;

import java.util.Vector;

public class CATCookieFilterManager
{
    private static Vector filters = new Vector();

    public static void register(CATICookieFilter filter)
    {
        filters.addElement(filter);
    }

    public static void unregister(CATICookieFilter filter)
    {
        filters.removeElement(filter);
    }

    /** Passes a cookie array ("Send" or "Receive" first, then cookie strings) through every registered filter. */
    public static String[] filter(String[] data)
    {
        Object[] all = filters.toArray();
        for (int i = 0; i < all.length; i++)
            data = ((CATICookieFilter) all[i]).filterCookies(data);
        return data;
    }
}
