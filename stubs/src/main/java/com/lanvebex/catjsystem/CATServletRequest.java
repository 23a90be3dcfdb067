// Stand-in for the web framework's CATServletRequest: the HTTP request as CATServletHost hands it to a servlet.
package com.lanvebex.catjsystem;

import java.io.PrintWriter;
import java.util.Enumeration;

public interface CATServletRequest
{
    String getRemoteHost();

    String getHeader(String name);

    Enumeration getParameterNames();

    String getParameter(String name);

    /** One writer per request; what it holds is the answer. */
    PrintWriter getWriter();
}
