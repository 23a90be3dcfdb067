// Stand-in for the web framework's CATIMonitor: a named monitor.
package com.lanvebex.catjsystem.catjsymonitor;

public interface CATIMonitor
{
    boolean isTracing(int level);

    void traceText(String text);
}
