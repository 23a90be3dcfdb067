// Stand-in for the web framework's CATMonitorManager: a monitor traces up to the level set in the
// system property CATMonitor.<name> (none by default), on standard output.
package com.lanvebex.catjsystem.catjsymonitor;

public class CATMonitorManager
{
    public static CATIMonitor get(final String name)
    {
        return new CATIMonitor()
        {
            public boolean isTracing(int level)
            {
                return level <= Integer.getInteger("CATMonitor." + name, 0).intValue();
            }

            public void traceText(String text)
            {
                System.out.println(name + ": " + text);
            }
        };
    }
}
