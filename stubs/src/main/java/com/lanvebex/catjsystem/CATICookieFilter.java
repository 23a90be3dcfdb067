// Stand-in for the web framework's CATICookieFilter: sees the cookies the transport sends and receives.
package com.lanvebex.catjsystem;

public interface CATICookieFilter
{
    /** data[0] is "Send" or "Receive", the rest are cookie strings; returns the cookies that go on. */
    String[] filterCookies(String[] data);
}
