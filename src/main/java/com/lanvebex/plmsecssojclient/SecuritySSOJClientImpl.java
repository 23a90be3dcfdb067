/*
 * Client-side single sign-on support that registers itself with the login and cookie-filter hooks
 * when constructed, answers HTTP Basic challenges with a stored token or with Basic credentials,
 * and captures and re-sends the token and session cookies on each exchange. Credential queries go
 * to a server proxy that is looked up again on every call; most failures are printed and turned
 * into empty, null, false or KO results. Credentials set locally are buffered in nested tables and
 * reach the server only through commitCredentialChanges. After authenticate, an optional
 * configured provider builds a log text that is POSTed to a configured servlet, with this object
 * writing the request body.
 */
package com.lanvebex.plmsecssojclient;

import com.lanvebex.catjsystem.CATCookieFilterManager;
import com.lanvebex.catjsystem.CATLogin;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.ISerializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.plmsecssobase.ISSOLogContentProvider;
import com.lanvebex.plmsecssobase.SSOCredential;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;
import com.lanvebex.plmsecssoserver.plmsessosrvinterfaces.SSOIServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

//-----------------------------------------------------------------------------
public class				SecuritySSOJClientImpl
implements SecuritySSOIJClient, ISerializable, IDeserializable
{
    

	/**
	 * Property key whose value is the class name of the log content provider that
	 * getLogContentProvider loads.
	 */
	public static final String LOG_CONTENT_CLASSNAME				= "LogContentClassname";

	/**
	 * Holds the whole received cookie text; login and filterCookies treat both null and empty as
	 * having no token.
	 */
	private String			_ltpaToken						= "";
	/**
	 * Keeps the first JSESSIONID cookie received; authenticate resets it to empty so a new one can
	 * be captured.
	 */
	private String			_sessionID						= "";

	private String			_username						= "";
	private String			_password						= "";

	/**
	 * Maps application type to a table of instance name, which maps credential name to
	 * SSOCredential; setAllCredential fills it and commitCredentialChanges reads it.
	 */
	private Hashtable		_applicationTypeTable			= new Hashtable();


	/**
	 * Time in milliseconds of the last answered login challenge, used to spot challenges that
	 * repeat quickly.
	 */
	private long			_lastTime						= 0L;

	private int				_loginFailureCounter			= 0;

	/**
	 * Maps application type to the instance name flagged as default, which overrides the server's
	 * default during commit.
	 */
	private Hashtable		_default						= new Hashtable();

	private boolean			_changeIdentity					= false;

	// SSO Log Features

	private String			_logToSend;

	/**
	 * Null when no provider is configured or loading failed; authenticate then sends no log.
	 */
	private ISSOLogContentProvider _logContentProvider;

	/**
	 * When null, no log is sent and isEnvSecured and isSSOActivated report false.
	 */
	private Properties		_ssoprop						= null;

	/**
	 * Result codes returned by commitCredentialChanges.
	 */
	public static final int	OK								= 0;
	public static final int	KO								= -1;

	private static CATIMonitor		mon						= CATMonitorManager.get("SSOJClient");

	public					SecuritySSOJClientImpl ()
	{
		super();
		// INITIALYZE THE ENV THAT WE WILL SUPPORT
		CATLogin.register(this);
		CATCookieFilterManager.register(this);
		System.out.println("SSOClient Login registered");
		// Properties must be loaded before the provider, because getLogContentProvider reads the
		// class name from them.
		_ssoprop = SecuritySSOJClientFactory.getSSOClientProperties();
		_logContentProvider = getLogContentProvider();
	}


    

	/**
	 * Returns null when no server proxy is found or the call fails.
	 */
	public SSOCredential	getAuthenticationCredential ()
	{
		SSOCredential retour = null;
		SSOIServer	server = getServer();
		if (server != null)
		{
			try
			{
				retour = server.getSSOToken();
			}
			catch (CATServiceException catse)
			{
				catse.printStackTrace();
			}
		}
		return retour;
	}

	/**
	 * Returns an empty string on failure; authenticate and isAuthenticationTokenValid rely on that
	 * value.
	 */
	public String			getAuthenticatedUsername ()
	{
		String retour = "";
		SSOIServer	server = getServer();
		if (server != null)
		{
			try
			{
				retour = server.getAuthenticatedUsername();
			}
			catch (CATServiceException catse)
			{
				catse.printStackTrace();
			}
		}
		return retour;
	}

	/**
	 * Returns an empty array, never null, when the server is missing or fails.
	 */
	public SSOCredential[]	getAllCredentialsForApplication (String c_applicationType, String c_instanceName)
	{
		SSOCredential[] retour = new SSOCredential[0];
		SSOIServer	server = getServer();
		if (server != null)
		{
			try
			{
				retour = server.getUserCredentials(c_applicationType, c_instanceName);
			}
			catch (CATServiceException catse)
			{
				catse.printStackTrace();
			}
		}
		else
		{
		    System.out.println ("The server proxy couldn't be retrieve");
		}
		return retour;
	}

	/**
	 * Expects at least one credential. If the first is named "SSO", only it is used, as the
	 * authentication token, and nothing is buffered. Otherwise the credentials are merged by name,
	 * e.g. ("A","i1",[user,pwd],true) gives A to i1 to {user,pwd} and marks i1 as A's default; a
	 * later call with the same name replaces that entry.
	 */
	public void				setAllCredential (String c_applicationType, String c_instanceName, SSOCredential[] c_credentials, boolean c_default)
	{
		if (c_credentials[0].getCredentialName().equals("SSO"))
		{
			setAuthenticationCredential(c_credentials[0]);
		}
		else
		{
			if (c_default)
			{
				_default.put(c_applicationType, c_instanceName);
			}

			Hashtable instanceHT = (Hashtable) _applicationTypeTable.get(c_applicationType);
			if (instanceHT == null)
			{
				instanceHT = new Hashtable();
				_applicationTypeTable.put(c_applicationType, instanceHT);
			}

			Hashtable credentialHT = (Hashtable) instanceHT.get(c_instanceName);
			if (credentialHT == null)
			{
				credentialHT = new Hashtable();
				instanceHT.put(c_instanceName, credentialHT);
			}

			for (int i = 0; i < c_credentials.length; i++)
			{
				SSOCredential cred = c_credentials[i];
				credentialHT.put(cred.getCredentialName(), cred);
			}
		}
	}

	/**
	 * Sends one setUserCredentials call per buffered instance and returns OK only if every call
	 * succeeds; an exception stops the remaining calls. The buffers are not cleared, so a later
	 * commit sends them again.
	 */
	public int				commitCredentialChanges ()
	{
		int retour = KO;
		SSOIServer	server = getServer();
		if (server != null)
		{
			try
			{
				// keep track of the Application Type
				Enumeration applicationTypeEnum = _applicationTypeTable.keys();
				while (applicationTypeEnum.hasMoreElements())
				{
					String	applicationTypeName = (String) applicationTypeEnum.nextElement();
					Hashtable	instanceTable = (Hashtable) _applicationTypeTable.get(applicationTypeName);

					// keep track of the Instance
					Enumeration instanceEnum = instanceTable.keys();
					while (instanceEnum.hasMoreElements())
					{
						String	instanceName = (String) instanceEnum.nextElement();
						Hashtable credentialTable = (Hashtable) instanceTable.get(instanceName);

						// keep track of the credential
						SSOCredential[] credentials = new SSOCredential[credentialTable.size()];
						Enumeration credentialEnum = credentialTable.keys();
						int i = 0;
						while (credentialEnum.hasMoreElements())
						{
							String	credentialName = (String) credentialEnum.nextElement();
							credentials[i] = (SSOCredential) credentialTable.get(credentialName);
							i++;
						}

						// Starts from the server's default, but a local default wins: with server
						// default i1 and local default i2, i2 is sent as default and i1 is not.
						boolean	isDefault = getDefaultInstanceName(applicationTypeName).equals(instanceName);

						// if an instance name has been marked as the default one, use it as the default one
						if (_default.get(applicationTypeName) != null)
						{
							isDefault = instanceName.equals(_default.get(applicationTypeName));
						}

						server.setUserCredentials(applicationTypeName, instanceName, credentials, isDefault);
					}
				}
				retour = OK;
			}
			catch (CATServiceException catse)
			{
				catse.printStackTrace();
			}
		}
		else
		{
		    System.out.println ("The server proxy couldn't be retrieve");
		}
		return retour;
	}

	private String	getDefaultInstanceName (String c_applicationType)
	{
		SSOIServer	server = getServer();
		if (server != null)
		{
			try
			{
				return server.getDefaultInstanceName(c_applicationType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	/**
	 * The proxy is looked up by name on each call and may be null.
	 */
	private SSOIServer		getServer ()
	{
		return (SSOIServer) CATServiceManager.getInstance().
												findService("com:lanvebex:plmsecssoserver:plmsecssosrvimpl:SSOServerImpl");
	}

	/**
	 * A null server causes an exception inside the try, which is caught here, so an empty array is
	 * returned.
	 */
	public String[]			getAuthorizedApplications ()
	{
		SSOIServer	server = getServer();
		try
		{
			return server.getAuthorizedApplications();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new String[0];
		}
	}

	public String[]			getRegisteredInstancesForApplication (String c_applicationName)
	{
		SSOIServer	server = getServer();
		try
		{
			return server.getUserApplicationInstances(c_applicationName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new String[0];
		}
	}

    /**
     * A null credential clears the token and sets the session's SSOToken property to empty;
     * otherwise the credential value is stored and copied into that session property.
     */
    public void				setAuthenticationCredential (SSOCredential ltpaCookie)
    {
		CATSession session = CATSession.getCurrentSession();
        if(ltpaCookie == null || ltpaCookie.equals(""))
		{
			_ltpaToken = null;
			session.setVolatileProperty("SSOToken","");
		}
        else
        {
        	_ltpaToken = ltpaCookie.getCredentialValue();
			session.setVolatileProperty("SSOToken",_ltpaToken);
        }
    }

	/*
	com.lanvebex.catjsystem.CATLogin methods
	*/

	public String[]			login (String challengeHeader)
	{
		long time = System.currentTimeMillis();

		// repeated challenges within 1.5 s count as failures; give up after 3
		if (time - _lastTime <= 1500L)
		{
			_loginFailureCounter++;
			if (_loginFailureCounter > 3)
			{
				return null;
			}
		}
		else
		{
			_loginFailureCounter = 0;
		}
		_lastTime = time;
		// Only Basic challenges are answered, and a stored token is preferred over the username
		// and password. Null is returned when neither is available.
		if (challengeHeader.startsWith("WWW-Authenticate: Basic"))
		{
			if (_ltpaToken != null && _ltpaToken.equals("") == false)
			{
				return new String[] { "Cookie:" + _ltpaToken };
			}
			else
			{
				if ((_username.equals("") == false) && (_password.equals("") == false))
				{
					// The header value is the base64 form of "username:password".
					String encoded = Util.base64((_username + ":" + _password).getBytes());
					String header = "Authorization: Basic " + encoded;
					return new String[] { header };
				}
			}
		}
		return null;
	}

	public String[]			proxyLogin (String challengeHeader)
	{
		// Proxy challenges are never answered.
		return null;
	}

	/**
	 * Null arguments become empty strings. The server's authenticated name is then compared with
	 * the given username, so a null username is logged as a failure.
	 */
	public void				authenticate (String username, String password)
	{
		if (username == null)
		{
			_username = "";
		}
		else
		{
			_username = username;
		}
		if (password == null)
		{
			_password = "";
		}
		else
		{
			_password = password;
		}

		// Clearing both makes login fall back to Basic credentials and lets filterCookies capture
		// fresh cookies.
		_ltpaToken = "";
		_sessionID = "";
		String resultName = getAuthenticatedUsername();
		String	resultLog = "";
		if (_logContentProvider != null)
		{
			if (resultName.equals(username))
			{
				resultLog = _logContentProvider.onAuthenticationSuccess(resultName);
			}
			else
			{
				resultLog = _logContentProvider.onAuthenticationFailure(resultName);
			}
		}

		sendLog(resultLog);
	}

	public void				dispose ()
	{
		// Undoes the registrations made in the constructor.
		CATLogin.unregister(this);
		CATCookieFilterManager.unregister(this);
	}

	/*
	com.lanvebex.catjsystem.CATCookieFilter methods
	*/

	public String[]			filterCookies (String data[])
	{
		// data[0] gives the direction. On "Receive", the cookie in data[1] is kept only if none is
		// stored yet, and the array shrinks to just "Receive". On "Send", the token and then the
		// session id are appended: ["Send","x"] becomes ["Send","x",token,session].
		if (data.length > 0)
		{
			if (data[0].equals("Receive"))
			{
				if (data[1].startsWith("LtpaToken="))
				{
					if (_ltpaToken == null || _ltpaToken.equals(""))
					{
						// The whole "LtpaToken=..." text is stored, so login later sends "Cookie:"
						// followed by that text.
						_ltpaToken = data[1];
					}
					data = new String[1];
					data[0] = "Receive";
				}
				else if (data[1].startsWith("JSESSIONID="))
				{
					if (_sessionID == null || _sessionID.equals(""))
					{
						_sessionID = data[1];
					}
					data = new String[1];
					data[0] = "Receive";
				}
			}
			else if (data[0].equals("Send"))
			{
				// The token goes at the original length and the session id at the last slot; with
				// only a session id, both are the same index.
				int old = data.length;
				int len = data.length;
				if (_ltpaToken != null && _ltpaToken.equals("") == false)
				{
					len++;
				}
				if (_sessionID.equals("") == false)
				{
					len++;
				}
				String[] temp = new String[len];
				for (int i = 0; i < data.length; i++)
				{
					temp[i] = data[i];
				}
				if (_ltpaToken != null && _ltpaToken.equals("") == false)
				{
					temp[old] = _ltpaToken;
				}
				if (_sessionID.equals("") == false)
				{
					temp[len - 1] = _sessionID;
				}
				data = temp;
			}
		}
		return data;
	}


	

	public boolean			isAuthorized (String c_applicationName)
	{
		SSOIServer	server = getServer();
		try
		{
			// Any failure, including a missing server, yields false.
			return server.isSSOUserAuthorized(c_applicationName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	//
	//	SSO LOG METHOD
	//

	private void			sendLog (String sendResult)
	{
		if ((sendResult == null) || sendResult.equals(""))
		{
			return;
		}

		// Kept in a field because serialize writes it as the request body during transport.
		_logToSend = sendResult;
		HttpConnection connection = new HttpConnection();

		if (_ssoprop != null)
		{
			String host = _ssoprop.getProperty("CATLoginServletHost");
			String port = _ssoprop.getProperty("CATLoginServletPort");
			String uri = _ssoprop.getProperty("CATLoginServletURI");

			try
			{
				Hashtable head = new Hashtable();
				head.put("Content-Type", "text");
				head.put("POST", "POST");
				head.put("Content-Length", "" + _logToSend.getBytes().length);

				URL u = new URL("http://" + host + ":" + port + "/" + uri + "/ssolog");

				// This object is passed as both body writer and response reader.
				connection.transport(u, head, this, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads nothing, so the servlet's response is ignored.
	 */
	public void				deserialize (InputStream in) throws TransportException
	{
	}

	public void				serialize (OutputStream out) throws TransportException
	{
		try
		{
			out.write(_logToSend.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	    public boolean isAuthenticationTokenValid() {
		// Valid only when the server reports a non-empty user name, so an unreachable server also
		// gives false.
		boolean retour = true;
		String user = this.getAuthenticatedUsername();
		if (user == null || user.equals(""))
		    retour = false;
		return retour;
	    }

	/*! public methods !*/

	    @Override
	    public boolean isEnvSecured() {
		if (_ssoprop == null)
		    return false;
		// Set only when the property equals "yes", ignoring case; a missing property defaults to
		// "no".
		String env = _ssoprop.getProperty("SSOSecuredEnvironment","no");
		if (env.equalsIgnoreCase("yes"))
		    return true;
		else
		    return false;
	    }

	    @Override
	    public boolean isSSOActivated() {
		if (_ssoprop == null)
		    return false;
		// Same rule as isEnvSecured, applied to the SSOActivated property.
		String sso = _ssoprop.getProperty("SSOActivated","no");
		if (sso.equalsIgnoreCase("yes"))
		    return true;
		else
		    return false;
	    }

	    private ISSOLogContentProvider getLogContentProvider() {
		if (_ssoprop != null) {
		    String className = _ssoprop.getProperty(LOG_CONTENT_CLASSNAME);
		    // A missing property, an unknown class, no public no-argument constructor or a wrong
		    // type all end in the catch, which traces at level 1 and returns null.
		    try {
			Class cl = Class.forName(className);
			return (ISSOLogContentProvider) cl.getConstructor().newInstance();
		    } catch (Exception e) {
			if (mon.isTracing(1)) {
			    mon.traceText("Log Content Provider : " +
					  className + "class not found");
			}
			return null;
		    }
		} else {
		    return null;
		}
	    }

	}
	//-----------------------------------------------------------------------------
