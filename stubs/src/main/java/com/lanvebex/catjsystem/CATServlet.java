// Stand-in for the web framework's CATServlet: CATServletHost calls init once, then request for each HTTP request.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

public abstract class CATServlet
{
    protected void init(CATEnvironment env)
    {
    }

    public abstract void request(String method, CATSession session, CATServletRequest request);
}
