package com.lanvebex.plmsecssojclient.wasimpl;

import com.lanvebex.catjsystem.CATCookie;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

import java.io.PrintWriter;

public class SSOWASClientServlet2 extends CATServlet {

    public void request(String servletPath, CATSession oSession, CATServletRequest oRequest) {

        CATSession currentSession = CATSession.getCurrentSession();
        String login = currentSession.getUserID();
        String token = this.getLtpaToken();

        // Write login and token information //
        PrintWriter oResponse;
        try {
            oResponse = oRequest.getWriter();

            oResponse.println("<SSOUser user=\"" + login + "\" " + "token=\"" + token + "\" />");
            oResponse.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private String getLtpaToken() {

        String token = null;
        boolean ltpaTokenFound = false;
        CATSession currentSession = CATSession.getCurrentSession();

        // 1 - Returns LtpaToken cookie in the session (property by getProperty) //
        // Retrieve the session cookie //

        // 1.1 - Retrieve token directly from the session cookie
        // First, retrieve cookies from property
        CATCookie[] cookies = (CATCookie[]) currentSession.getProperty("CATCookies");
        if (null == cookies) {
            cookies = (CATCookie[]) currentSession.getVolatileProperty("CATCookies");
        }

        if (cookies != null) {
            for (int i = 0; i < cookies.length && ltpaTokenFound == false; i++) {
                if (cookies[i].getName().equals("LtpaToken")) {

                    ltpaTokenFound = true;

                    // Put the token cookie into a string //
                    token = "LtpaToken=" + cookies[i].getValue();

                    // Add Domain and Path to the string //
                    if (cookies[i].getDomain() != null) {
                        token += ";Domain=" + cookies[i].getDomain();
                    }

                    if (cookies[i].getPath() != null) {
                        token += ";Path=" + cookies[i].getPath();
                    } else {
                        token += ";Path=/";
                    }
                }
            }
        }

        if (!ltpaTokenFound) {
            // 1.2 - Retrieve token from the volatile session property
            token = (String) currentSession.getVolatileProperty("SSOToken");

        }

        return token;
    }
}
