// Stand-in for the web framework's CATCookie: one cookie of a request.
package com.lanvebex.catjsystem;

public class CATCookie
{
    private String name;
    private String value;
    private String domain;
    private String path;

    public CATCookie(String name, String value, String domain, String path)
    {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }
}
