// Stand-in for the web services infrastructure's CATServiceManager: finds a service by name, here one
// local instance per name of the class whose name is the service name with ':' read as '.'.
package com.lanvebex.catjwsinfra;

import java.util.Hashtable;

public class CATServiceManager
{
    private static CATServiceManager instance = new CATServiceManager();

    private Hashtable services = new Hashtable();

    public static CATServiceManager getInstance()
    {
        return instance;
    }

    /** The service of that name, null where there is none. */
    public synchronized Object findService(String name)
    {
        Object service = services.get(name);
        if (service == null)
        {
            try
            {
                service = Class.forName(name.replace(':', '.')).getConstructor().newInstance();
                services.put(name, service);
            }
            catch (Exception e)
            {
                System.out.println("CATServiceManager: no service " + name + ": " + e);
            }
        }
        return service;
    }
}
