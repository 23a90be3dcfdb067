// Stand-in for the web framework's HttpConnection: one HTTP exchange over java.net.HttpURLConnection,
// with the cookies of CATClientCookies passed through the registered cookie filters.
package com.lanvebex.catjsystem.catjsyhttp;

import com.lanvebex.catjsystem.CATClientCookies;
import com.lanvebex.catjsystem.CATCookieFilterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpConnection
{
    /** POST with the serializer's bytes where the headers hold the key "POST", else GET; a 2xx body goes to the deserializer. */
    public void transport(URL url, Hashtable headers, ISerializable out, IDeserializable in) throws TransportException
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            for (Enumeration keys = headers.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                if (!key.equals("POST"))
                    connection.setRequestProperty(key, (String) headers.get(key));
            }
            CATClientCookies jar = CATClientCookies.getInstance();
            String[] jarCookies = jar.getCookies();
            String[] send = new String[jarCookies.length + 1];
            send[0] = "Send";
            System.arraycopy(jarCookies, 0, send, 1, jarCookies.length);
            send = CATCookieFilterManager.filter(send);
            StringBuffer cookie = new StringBuffer();
            for (int i = 1; i < send.length; i++)
                cookie.append(i > 1 ? "; " : "").append(send[i]);
            if (cookie.length() > 0)
                connection.setRequestProperty("Cookie", cookie.toString());
            if (headers.containsKey("POST"))
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream body = connection.getOutputStream();
                out.serialize(body);
                body.close();
            }
            int status = connection.getResponseCode();
            for (Iterator it = connection.getHeaderFields().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry field = (Map.Entry) it.next();
                if (!"Set-Cookie".equalsIgnoreCase((String) field.getKey()))
                    continue;
                for (Iterator values = ((List) field.getValue()).iterator(); values.hasNext();)
                {
                    String[] kept = CATCookieFilterManager.filter(new String[] { "Receive", (String) values.next() });
                    for (int i = 1; i < kept.length; i++)
                        jar.addCookie(kept[i]);
                }
            }
            if (status / 100 != 2)
                throw new TransportException("HTTP " + status + " from " + url);
            InputStream answer = connection.getInputStream();
            in.deserialize(answer);
            answer.close();
        }
        catch (IOException e)
        {
            throw new TransportException(e.toString());
        }
    }
}
