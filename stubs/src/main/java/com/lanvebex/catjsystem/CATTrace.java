// Stand-in for the web framework's CATTrace: a named trace, printed on standard output.
package com.lanvebex.catjsystem;

public class CATTrace
{
    private String name;

    private CATTrace(String name)
    {
        this.name = name;
    }

    public static CATTrace getTrace(String name)
    {
        return new CATTrace(name);
    }

    public void println(String text)
    {
        System.out.println(name + ": " + text);
    }
}
