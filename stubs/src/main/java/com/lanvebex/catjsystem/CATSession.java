// Stand-in for the web framework's CATSession: the session bound to the current thread.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.Hashtable;

public class CATSession
{
    private static ThreadLocal current = new ThreadLocal();

    private Hashtable properties = new Hashtable();

    private Hashtable volatileProperties = new Hashtable();

    private CATEnvironment env = new CATEnvironment();

    private String userID;

    /** The session bound to the current thread, a new one where none is bound. */
    public static CATSession getCurrentSession()
    {
        if (current.get() == null)
            setCurrentSession(new CATSession());
        return (CATSession) current.get();
    }

    public static void setCurrentSession(CATSession session)
    {
        current.set(session);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public Object getVolatileProperty(String name)
    {
        return volatileProperties.get(name);
    }

    public void setVolatileProperty(String name, Object value)
    {
        volatileProperties.put(name, value);
    }

    public CATEnvironment getEnv()
    {
        return env;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }
}
