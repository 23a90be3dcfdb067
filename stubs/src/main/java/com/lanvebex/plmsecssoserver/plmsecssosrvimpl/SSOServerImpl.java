// Stand-in for the SSO server web service. Its users, their applications and credentials come from
// resources/sso/SSOServer.properties on CATInstallPath and live in memory for the life of the process.
// It knows its caller the way its HTTP transport would: by an LtpaToken cookie it issued among those the
// registered cookie filters send; else by the registered logins' answer to a Basic challenge; only where
// no login answers, by the current session's volatile property SSOToken.
// It also stands in for the R13 repository (a DirectoryAccessInterface that the login servlet uses where
// SSORepositoryClassname names this class), answering from the same data.
package com.lanvebex.plmsecssoserver.plmsecssosrvimpl;

import com.lanvebex.catjsystem.CATCookieFilterManager;
import com.lanvebex.catjsystem.CATLogin;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.catjsysso.DirectoryAccessException;
import com.lanvebex.catjsystem.catjsysso.DirectoryAccessInterface;
import com.lanvebex.plmsecssobase.SSOCredential;
import com.lanvebex.plmsecssoserver.plmsessosrvinterfaces.SSOIServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SSOServerImpl implements SSOIServer, DirectoryAccessInterface
{
    private static Properties data;

    /** The tokens it issued, with their users. */
    private static Hashtable tokens = new Hashtable();

    private static SecureRandom random = new SecureRandom();

    private static synchronized Properties data()
    {
        if (data == null)
        {
            data = new Properties();
            String path = CATSession.getCurrentSession().getEnv().getValue("CATInstallPath", null);
            File file = CATUtilities.searchFile(path, "resources" + File.separator + "sso" + File.separator
                    + "SSOServer.properties");
            if (file == null)
                System.out.println("SSOServerImpl: no resources/sso/SSOServer.properties on " + path);
            else
                try (InputStream in = new FileInputStream(file))
                {
                    data.load(in);
                }
                catch (IOException e)
                {
                    System.out.println("SSOServerImpl: " + file + " could not be read: " + e);
                }
        }
        return data;
    }

    /** The user of Base64 "user:password" Basic credentials whose password is right, else null. */
    public static String checkBasic(String credentials)
    {
        String[] userPassword = new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        String known = data().getProperty("password." + userPassword[0]);
        return userPassword.length == 2 && known != null && known.equals(userPassword[1]) ? userPassword[0] : null;
    }

    /** Issues a new token for the user: the value of an LtpaToken cookie. */
    public static String issueToken(String user)
    {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, user);
        return token;
    }

    /** The user of a token it issued, else null. */
    public static String userOfToken(String token)
    {
        return token == null ? null : (String) tokens.get(token);
    }

    /** The value of an "LtpaToken=value[;...]" cookie where it issued that value, else null. */
    private static String issued(String cookie)
    {
        if (cookie == null || !cookie.startsWith("LtpaToken="))
            return null;
        String token = cookie.substring("LtpaToken=".length());
        if (token.indexOf(';') >= 0)
            token = token.substring(0, token.indexOf(';'));
        return tokens.containsKey(token) ? token : null;
    }

    /** The caller's token, null for an unknown caller. */
    private String callerToken()
    {
        String[] sent = CATCookieFilterManager.filter(new String[] { "Send" });
        for (int i = 1; i < sent.length; i++)
        {
            String token = issued(sent[i]);
            if (token != null)
                return token;
        }
        String[] answer = CATLogin.challenge("WWW-Authenticate: Basic realm=\"SSO\"");
        if (answer == null)
            return issued((String) CATSession.getCurrentSession().getVolatileProperty("SSOToken"));
        if (answer[0].startsWith("Cookie:"))
            return issued(answer[0].substring("Cookie:".length()).trim());
        if (answer[0].startsWith("Authorization: Basic "))
        {
            String user = checkBasic(answer[0].substring("Authorization: Basic ".length()));
            if (user != null)
            {
                String token = issueToken(user);
                CATCookieFilterManager.filter(new String[] { "Receive", "LtpaToken=" + token });
                return token;
            }
        }
        return null;
    }

    private String user()
    {
        return userOfToken(callerToken());
    }

    private static SSOCredential credential(String application, String name, String value)
    {
        SSOCredential credential = new SSOCredential();
        credential.setCredentialName(name);
        credential.setCredentialValue(value);
        credential.setCredentialApplicationType(application);
        return credential;
    }

    /** What follows the prefix in the keys of the data that start with it. */
    private static Vector keysAfter(String prefix)
    {
        Vector rest = new Vector();
        for (Enumeration keys = data().keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix))
                rest.addElement(key.substring(prefix.length()));
        }
        return rest;
    }

    public String getAuthenticatedUsername()
    {
        String user = user();
        return user == null ? "" : user;
    }

    public SSOCredential getSSOToken()
    {
        String token = callerToken();
        return token == null ? null : credential("SSO", "SSO", "LtpaToken=" + token);
    }

    private static String[] applications(String user)
    {
        String applications = user == null ? null : data().getProperty("applications." + user);
        return applications == null ? new String[0] : applications.split(",");
    }

    public String[] getAuthorizedApplications()
    {
        return applications(user());
    }

    public boolean isSSOUserAuthorized(String application)
    {
        return Arrays.asList(getAuthorizedApplications()).contains(application);
    }

    public String[] getUserApplicationInstances(String application)
    {
        Vector instances = new Vector();
        String user = user();
        if (user != null)
        {
            Vector names = keysAfter("credential." + user + "." + application + ".");
            for (int i = 0; i < names.size(); i++)
            {
                String name = (String) names.elementAt(i);
                String instance = name.substring(0, name.indexOf('.'));
                if (!instances.contains(instance))
                    instances.addElement(instance);
            }
        }
        return (String[]) instances.toArray(new String[0]);
    }

    public SSOCredential[] getUserCredentials(String application, String instance)
    {
        Vector credentials = new Vector();
        String user = user();
        if (user != null)
        {
            if (instance.equals(""))
                instance = getDefaultInstanceName(user, application);
            String prefix = "credential." + user + "." + application + "." + instance + ".";
            Vector names = keysAfter(prefix);
            for (int i = 0; i < names.size(); i++)
            {
                String name = (String) names.elementAt(i);
                credentials.addElement(credential(application, name, data().getProperty(prefix + name)));
            }
        }
        return (SSOCredential[]) credentials.toArray(new SSOCredential[0]);
    }

    public void setUserCredentials(String application, String instance, SSOCredential[] credentials,
            boolean isDefault)
    {
        String user = user();
        if (user == null)
            return;
        for (int i = 0; i < credentials.length; i++)
        {
            data().setProperty("credential." + user + "." + application + "." + instance + "."
                    + credentials[i].getCredentialName(), credentials[i].getCredentialValue());
        }
        if (isDefault)
            data().setProperty("default." + user + "." + application, instance);
    }

    public String getDefaultInstanceName(String application)
    {
        String user = user();
        return user == null ? "" : getDefaultInstanceName(user, application);
    }

    private static String getDefaultInstanceName(String user, String application)
    {
        return data().getProperty("default." + user + "." + application, "");
    }

    public void isAuthorised(String user, String application) throws DirectoryAccessException
    {
        if (!Arrays.asList(applications(user)).contains(application))
            throw new DirectoryAccessException(user + " may not use " + application);
    }

    /** Appends the value of the credential infoName in the user's default instance of the application. */
    public void getApplicationInfo(String user, String application, String system, String infoName,
            StringBuffer result, String credential) throws DirectoryAccessException
    {
        String value = data().getProperty("credential." + user + "." + application + "."
                + getDefaultInstanceName(user, application) + "." + infoName);
        if (value == null)
            throw new DirectoryAccessException("No " + infoName + " of " + user + " for " + application);
        result.append(value);
    }
}
