// Stand-in for the web framework's CATLogin: the registry of logins that the transport challenges.
package com.lanvebex.catjsystem;

import java.util.Vector;

public class CATLogin
{
    private static Vector logins = new Vector();

    public static void register(CATILogin login)
    {
        logins.addElement(login);
    }

    public static void unregister(CATILogin login)
    {
        logins.removeElement(login);
    }

    /** Asks the registered logins to answer a challenge header: the first non-null answer, else null. */
    public static String[] challenge(String challengeHeader)
    {
        Object[] all = logins.toArray();
        for (int i = 0; i < all.length; i++)
        {
            String[] answer = ((CATILogin) all[i]).login(challengeHeader);
            if (answer != null)
                return answer;
        }
        return null;
    }
}
