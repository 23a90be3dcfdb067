// Stand-in for the web framework's ImplementationLoader: makes the class that a setting names.
package com.lanvebex.catjsystem.catjsysso;

import java.util.Properties;

public class ImplementationLoader
{
    /** A new instance of the class named by the property key, null where there is none. */
    public Object getImplementation(Properties properties, String key)
    {
        String className = properties.getProperty(key);
        if (className == null)
            return null;
        try
        {
            return Class.forName(className.trim()).getConstructor().newInstance();
        }
        catch (Exception e)
        {
            System.out.println("ImplementationLoader: " + className + " could not be made: " + e);
            return null;
        }
    }
}
