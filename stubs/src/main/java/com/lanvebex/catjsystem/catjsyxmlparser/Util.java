// Stand-in for the web framework's XML parser utilities: only the Base64 encoding the SSO code uses.
package com.lanvebex.catjsystem.catjsyxmlparser;

import java.util.Base64;

public class Util
{
    public static String base64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
}
