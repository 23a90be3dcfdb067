// Stand-in for the web framework's web server: serves CATServlets over HTTP on localhost with
// com.sun.net.httpserver, doing what the container's security does with the SSO server stand-in
// (Basic credentials and LtpaToken cookies), and prints the SSO log posted to <context path>/ssolog.
// Start: CATServletHost <port> <context path> <name>=<servlet class>...
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.plmsecssoserver.plmsecssosrvimpl.SSOServerImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;

public class CATServletHost
{
    public static void main(String[] args) throws Exception
    {
        String[] servlets = new String[args.length - 2];
        System.arraycopy(args, 2, servlets, 0, servlets.length);
        start(Integer.parseInt(args[0]), args[1], servlets);
    }

    /** Serves each "name=class" servlet at contextPath/name and below; port 0 takes a free port. */
    public static HttpServer start(int port, String contextPath, String[] servlets) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // a servlet may call its own host while its request is still open
        server.setExecutor(Executors.newFixedThreadPool(8));
        for (int i = 0; i < servlets.length; i++)
        {
            String name = servlets[i].substring(0, servlets[i].indexOf('='));
            final CATServlet servlet = (CATServlet) Class.forName(servlets[i].substring(name.length() + 1))
                    .getConstructor().newInstance();
            servlet.init(new CATEnvironment());
            server.createContext(contextPath + "/" + name, exchange -> serve(servlet, contextPath, exchange));
        }
        server.createContext(contextPath + "/ssolog", exchange -> {
            System.out.println("SSO log: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        });
        server.start();
        System.out.println("CATServletHost serving http://localhost:" + server.getAddress().getPort() + contextPath);
        return server;
    }

    private static void serve(CATServlet servlet, String contextPath, final HttpExchange exchange) throws IOException
    {
        try
        {
            CATSession session = new CATSession();
            CATSession.setCurrentSession(session);
            session.setProperty("HTTP.Server", "http://" + exchange.getRequestHeaders().getFirst("Host"));
            session.setProperty("HTTP.ContextPath", contextPath);
            Vector cookies = new Vector();
            List cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            for (int i = 0; cookieHeaders != null && i < cookieHeaders.size(); i++)
            {
                String[] pairs = ((String) cookieHeaders.get(i)).split(";");
                for (int j = 0; j < pairs.length; j++)
                {
                    int equal = pairs[j].indexOf('=');
                    if (equal > 0)
                        cookies.addElement(new CATCookie(pairs[j].substring(0, equal).trim(), pairs[j].substring(equal + 1).trim(), null, null));
                }
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.trim().startsWith("Basic "))
            {
                String user = SSOServerImpl.checkBasic(authorization.trim().substring("Basic ".length()));
                if (user == null)
                {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SSO\"");
                    answer(exchange, 401, "");
                    return;
                }
                session.setUserID(user);
                cookies.insertElementAt(new CATCookie("LtpaToken", SSOServerImpl.issueToken(user), null, null), 0);
            }
            for (int i = 0; session.getUserID() == null && i < cookies.size(); i++)
            {
                CATCookie cookie = (CATCookie) cookies.elementAt(i);
                if (cookie.getName().equals("LtpaToken"))
                    session.setUserID(SSOServerImpl.userOfToken(cookie.getValue()));
            }
            session.setProperty("CATCookies", cookies.toArray(new CATCookie[0]));

            final Hashtable parameters = new Hashtable();
            parse(exchange.getRequestURI().getRawQuery(), parameters);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
            final StringWriter body = new StringWriter();
            final PrintWriter writer = new PrintWriter(body);
            servlet.request(exchange.getRequestMethod(), session, new CATServletRequest()
            {
                public String getRemoteHost()
                {
                    return exchange.getRemoteAddress().getHostString();
                }

                public String getHeader(String name)
                {
                    return exchange.getRequestHeaders().getFirst(name);
                }

                public Enumeration getParameterNames()
                {
                    return parameters.keys();
                }

                public String getParameter(String name)
                {
                    return (String) parameters.get(name);
                }

                public PrintWriter getWriter()
                {
                    return writer;
                }
            });
            writer.flush();
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            answer(exchange, 200, body.toString());
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            answer(exchange, 500, e.toString());
        }
    }

    /** Adds the parameters of a query string or a form-encoded body. */
    private static void parse(String query, Hashtable parameters)
    {
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int equal = pairs[i].indexOf('=');
            if (equal > 0)
                parameters.put(URLDecoder.decode(pairs[i].substring(0, equal), StandardCharsets.UTF_8),
                        URLDecoder.decode(pairs[i].substring(equal + 1), StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
