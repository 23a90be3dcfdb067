// Stand-in for the web framework's CATILogin: what answers an HTTP authentication challenge.
package com.lanvebex.catjsystem;

public interface CATILogin
{
    /** Answers a challenge header (such as "WWW-Authenticate: Basic ...") with header lines, or null. */
    String[] login(String challenge);

    String[] proxyLogin(String challenge);
}
