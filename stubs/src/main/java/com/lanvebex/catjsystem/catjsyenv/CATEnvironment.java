// Stand-in for the web framework's CATEnvironment: values come from the Java system properties (-DCATInstallPath=...).
package com.lanvebex.catjsystem.catjsyenv;

public class CATEnvironment
{
    public String getValue(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }
}
