/*
 * Handles SSO servlet calls that arrive as an XML form parameter named xml and dispatches them by
 * request type to login, credential check, authorization or application-info lookup. Each call
 * answers with an XML reply carrying a status, a token and a message, where status "0" marks
 * success and "1" failure. init loads a properties file under the install path, the crypt
 * implementation and the directory repository, and sets the static initOK flag that request checks
 * before doing any work. The static block builds the request and response schemas, whose element
 * classes copy parsed text into a Req or read reply text out of a Res. Tokens sent to the caller
 * are encrypted with cryptBlackBox, and the LTPA token inside them is resolved to a user through a
 * SecuritySSOIJClient that getSSOClient creates lazily and disposeSSOClient releases at the end of
 * each request.
 */
package com.lanvebex.plmsecssojclient.wasimpl;

import com.lanvebex.catjsystem.CATClientCookies;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.ISerializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsysso.CryptInterface;
import com.lanvebex.catjsystem.catjsysso.DirectoryAccessException;
import com.lanvebex.catjsystem.catjsysso.DirectoryAccessInterface;
import com.lanvebex.catjsystem.catjsysso.ImplementationLoader;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlApplication;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlElement;
import com.lanvebex.catjsystem.catjsyxmlapp.ICATXml;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.XmlElement;
import com.lanvebex.plmsecssobase.SSOCredential;
import com.lanvebex.plmsecssojclient.SecuritySSOJClientFactory;
import com.lanvebex.plmsecssojclient.SecuritySSOJClientImpl;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;
import com.lanvebex.plmsecssoserver.SSORepositoryFactory;
import com.lanvebex.plmsecssoserver.plmsessosrvinterfaces.SSOIServerRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements ISerializable and IDeserializable so that getLtpaTokenFromUserPassword can pass the
 * servlet itself to HttpConnection.transport; deserialize captures the reply into _currentUser and
 * _currentToken.
 */
public class SSOWASClientServlet extends CATServlet implements ISerializable, IDeserializable
{
    /**
     * Request schema shared by all instances. The static block gives it a Request root with Type,
     * Token, ApplicationName, ApplicationInfo and Message children, and request casts what
     * readXmlStream returns to Req.
     */
    static CATXmlApplication _xmlrequest = new CATXmlApplication("SSORequest");

    /**
     * Assigned in the static block, which runs after the initializer of _xmlrequest because static
     * initializers run in textual order; sendResponse writes every Res through it.
     */
    static CATXmlApplication _xmlresponse;

    /** Execution trace. */
    private static CATTrace trace = CATTrace.getTrace("CATLoginServlet");

    /**
     * Request type names; request lowercases the Type text before comparing, so "Login" and
     * "LOGIN" both select login.
     */
    private static final String xLogin = "login";
    private static final String xCheck = "check";
    private static final String xIsAuthorised = "isauthorised";
    private static final String xGetAppliInfo = "getappliinfo";
    /**
     * Separator inside decrypted values: between user and password or token, and between an
     * application-info name and its value in replies.
     */
    private static final String xPipe = "|";

    private static final String idcookie = "3DCOMTOKEN";

    /**
     * Null until init loads it. Every request handler decrypts and encrypts through it, and
     * request only reaches those handlers while initOK is true.
     */
    private static CryptInterface cryptBlackBox = null;

    /** Initial configuration file. */
    private static Properties ssoProp = new Properties();

    /**
     * Relative path that CATUtilities.searchFile resolves against the CATInstallPath value in
     * init.
     */
    private static final String ssoServletFileLocation = "resources"
            +File.separator+"sso"+File.separator+"SSOClient.properties";
    
    private static final String propCATLoginCryptImpl = "CATLoginCryptImpl";
    private static final String propCATLoginServletDebug = "CATLoginServletDebug";
    private static final String propCATLoginSecurityManagerCredential = "CATLoginSecurityManagerCredential";
	private static final String propCATLoginServletHost = "CATLoginServletHost";
	private static final String propCATLoginServletPort = "CATLoginServletPort";
	private static final String propCATLoginServletRootURI = "CATLoginServletURI";
    
    /**
     * Passed to dirac.getApplicationInfo on the R13 path. The default "" followed by trim makes it
     * an empty string, never null, when the property is absent.
     */
    private static String valCATLoginSecurityManagerCredential = null;
    
    /**
     * Set true at the start of init and reset to false on each early return there; request refuses
     * all work while it is false.
     */
    private static boolean initOK = false;

    private static boolean debug = false;

    private static boolean internaldebug = true;

    /**
     * Written by deserialize during a login transport; request resets it to null at the start of
     * each call.
     */
    private String _currentUser = "";

    /**
     * Token taken from an SSOUser reply. Because request resets it to null, a login whose reply is
     * not SSOUser yields null and login reports failure.
     */
    private String _currentToken = "";

    /**
     * Created lazily by getSSOClient and kept until disposeSSOClient, so a credential set on it
     * stays in effect for later calls within the same request.
     */
    private SecuritySSOIJClient _client = null;

    /**
     * Repository returned by SSORepositoryFactory; it may be null, in which case R13Repository
     * stays false and this field is not used.
     */
    private static DirectoryAccessInterface dirac = null;
    
    /**
     * True only when a repository was found that is not an SSOIServerRepository; getAppliInfo then
     * takes the getAppliInfoR13 path through dirac.
     */
    private static boolean R13Repository=false;
        
    /**
     * Initializes the servlet.
     */
    protected void init(CATEnvironment env)
    {
        // Set first so that each failure below only has to flip the flag back and return.
        initOK = true;
        /*
         * Loads the properties file for all resources.
         */

        File file=null;
        FileInputStream ssoProps=null;
        String ressourcePath="";
        try { 
         // Any exception in this block, including a NullPointerException if no file is returned,
         // is reported as "not found" and leaves initOK false.
         ressourcePath = env.getValue("CATInstallPath", null);

         System.out.println("SSO ressourcePath="+ressourcePath);
         file = CATUtilities.searchFile(ressourcePath , ssoServletFileLocation);
         System.out.println("SSO myfile Path="+file.getPath());
         ssoProps = new FileInputStream(file);
         }
        catch (Exception e)
        {
            System.out.println(ssoServletFileLocation +
                " was not found in resourcepath! The SSO Servlet could not be initialized.");
            initOK = false;
            return;
        }

    // Publish the environment in the system properties
        Properties prop = System.getProperties();
        // Stores the environment object under CATLoginServlet.CATEnvironment in the JVM-wide
        // system properties, where any code in the same JVM can read it.
        prop.put("CATLoginServlet.CATEnvironment", env);
        System.setProperties(prop);


    try  // Loads the properties file for all resources
        {
            ssoProp.load(ssoProps);
        }
        catch (IOException ex)
        {        	
           System.out.println("The following file could not be loaded " + ssoServletFileLocation	+
                ". The SSO Servlet could not be initialized.");
            ex.printStackTrace();
            initOK = false;
            return;
        } 
        finally
        {
            // Closing in finally releases the stream even when load fails; an IOException on close
            // is ignored.
            try { ssoProps.close(); } catch (IOException ex) { }
        }
    
        String stringDebug= ssoProp.getProperty(propCATLoginServletDebug);
        if (stringDebug != null)
        {
            // Only the exact text "true" after trimming turns tracing on; "TRUE" or "yes" leave it
            // off.
            debug = stringDebug.trim().equals("true");             
        }
        if (debug)
        {
            trace.println("SSO Servlet Init");            
        }
        // Trimmed after the "" default, so a missing property gives an empty credential rather
        // than null.
        valCATLoginSecurityManagerCredential= ssoProp.getProperty(propCATLoginSecurityManagerCredential, "").trim();
            
        if (debug)
        {
            trace.println(" Load directory access and crypting implementations ...");        
        }
        ImplementationLoader implementationloader = new ImplementationLoader();
        try {
            // The loader picks the class named by the CATLoginCryptImpl property; a
            // ClassCastException means the configured class does not implement CryptInterface.
            cryptBlackBox = (CryptInterface) implementationloader.getImplementation(ssoProp, propCATLoginCryptImpl);
        }
        catch (ClassCastException e) {
            System.out.println(" Cast to interface class KO");
            initOK = false;
            return;
        }
        
        // A null result means no implementation was found; every request handler needs one, so
        // init stops here with initOK false.
        if (cryptBlackBox==null)
        {
            System.out.println(" No implementation of CryptInterface found");
            initOK = false;
            return;
            
        }
        
        // The repository is looked up under the same install path used for the properties file.
        SSORepositoryFactory ssoRepFact = new SSORepositoryFactory( ressourcePath );
         dirac = ssoRepFact.getSSORepository( );  
                   
         // The trace for a missing repository is written only in debug mode; getAppliInfo then
         // uses the SSO client instead of dirac.
         if ( (dirac == null) && debug)
         {
            trace.println(" Repository not found, use WebService Repository");               
         }
         else if ( dirac != null && !(dirac instanceof SSOIServerRepository) )
         {
            // Any repository that is not an SSOIServerRepository is handled through the
            // DirectoryAccessInterface calls in getAppliInfoR13.
            trace.println(" Use R13 Repository");               
            R13Repository = true;
        }

        // The factory instance is not stored; it is only constructed with the install path.
        new SecuritySSOJClientFactory(ressourcePath);
        
   if (debug)
        {
            trace.println(" OK loading implementations done");                
        }

    	if (debug)
    	{
    	    trace.println("OK SSO servlet init done" );
    	}

    }

    static {
        // Request

        CATXmlElement reqXml = new CATXmlElement("Request", Req.class);

        // Each element is bound to a handler class whose constructor casts its parent to Req, so
        // these elements work only as children of Request, as added below.
        CATXmlElement typeXml = new CATXmlElement("Type", Typ.class);
        CATXmlElement tokenXml = new CATXmlElement("Token", Tok.class);
        CATXmlElement appNameXml = new CATXmlElement("ApplicationName", ApN.class);
        CATXmlElement appInfoXml = new CATXmlElement("ApplicationInfo", ApI.class);
        CATXmlElement msgXml = new CATXmlElement("Message", Msg.class);

        _xmlrequest.addRootElement(reqXml);
        reqXml.addChildElement(typeXml);
        reqXml.addChildElement(tokenXml);
        reqXml.addChildElement(appNameXml);
        reqXml.addChildElement(appInfoXml);
        reqXml.addChildElement(msgXml);

        // Registers the accessor names for each element's text; on the request side only the
        // setValue overrides in Typ, Tok, ApN, ApI and Msg store anything, since Bas.getValue
        // returns null.
        typeXml.setValue("getValue", "setValue");
        tokenXml.setValue("getValue", "setValue");
        appNameXml.setValue("getValue", "setValue");
        appInfoXml.setValue("getValue", "setValue");
        msgXml.setValue("getValue", "setValue");

        // Response

        _xmlresponse = new CATXmlApplication("SSOResponse");

        // Response handlers Sta, Tor and Msr cast their parent to Res and read its fields, so
        // request adds them as children of the Res before any reply is written.
        CATXmlElement resXml = new CATXmlElement("Response", Res.class);

        CATXmlElement statusXml = new CATXmlElement("Status", Sta.class);
        CATXmlElement tokenXmlr = new CATXmlElement("Token", Tor.class);
        CATXmlElement msgXmlr = new CATXmlElement("Message", Msr.class);

        _xmlresponse.addRootElement(resXml);
        resXml.addChildElement(statusXml);
        resXml.addChildElement(tokenXmlr);
        resXml.addChildElement(msgXmlr);

        // Only getValue matters here; writing reads _status, _token and _message from the Res
        // through these handlers.
        statusXml.setValue("getValue", "setValue");
        tokenXmlr.setValue("getValue", "setValue");
        msgXmlr.setValue("getValue", "setValue");
    }

    /**
     * Executes the servlet feature.
     * 
     * @param request
     *            The HTTP request.
     */
    public void request(String method, CATSession uaSession, CATServletRequest request)
    {
        String xmlrequest = null;
        Req req = null;
        // The Res and its three children are built up front so that every reply, including errors
        // raised before parsing, carries Status, Token and Message.
        Res res = new Res(null);
        res.addChild(new Sta(res));
        res.addChild(new Tor(res));
        res.addChild(new Msr(res));
        // Instance fields outlive a single call, so the login results are cleared before each
        // request.
        _currentUser = null;
        _currentToken = null;

        if (debug)
        {
            trace.println("--- SSO Servlet perform task [" + Thread.currentThread().getName() + "]"
                    + " from host " + request.getRemoteHost() + " with user-agent "
                    + request.getHeader("User-Agent"));
        }
        try
        {
            // Sends a failure reply, then throws so that the generic catch below logs the cause,
            // disposes the client and calls sendResponse again.
            if (!initOK)
            {
                sendResponse(request,res,"1", "Undefined", "Not initialized");
                throw new Exception("The SSO Servlet was not initialized properly. "
                        + "Check your log traces to fix the problem.");
            }
            if (debug)
                trace.println("Retrieve request body ...");
            // Only the parameter named xml is read; all other parameters are ignored.
            for (Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();)
            {
                String tagname = (String) parameterNames.nextElement();
                if (tagname.equals("xml"))
                    xmlrequest = request.getParameter(tagname);
            }
            if (xmlrequest == null)
            {
                trace.println("Retrieve XML Request KO");
                sendResponse(request,res,"1", "Undefined", "No XML request found");
                return;
            }
            if (debug)
                trace.println(" xml = " + xmlrequest);
            if (debug)
                trace.println("OK retrieving body done");
            if (debug)
                trace.println("Parse XML ...");
            StringReader reader = null;
            try
            {
                reader = new StringReader(xmlrequest);
                // The schema builds a Req from the root element and fills its fields through the
                // child handlers' setValue.
                req = (Req) _xmlrequest.readXmlStream(reader);
            }
            catch (Exception ex)
            {
                trace.println("Parsing XML KO : " + ex);
                sendResponse(request,res,"1", "Undefined", "XML request parsing KO");
                disposeSSOClient();
                return;
            }
            if (debug)
                trace.println("OK parsing done");
            // Exactly one handler runs per call. A Type outside the four names writes no reply,
            // and a missing Type makes _type null, which throws and is turned into a "Servlet
            // error" reply below.
            if (req._type.toLowerCase().equals(xLogin))
            {
                login(request, req, res);
            }
            else
                if (req._type.toLowerCase().equals(xCheck))
                {
                    check(request, req, res);
                }
                else
                    if (req._type.toLowerCase().equals(xIsAuthorised))
                    {
                        isAuthorized(request, req, res);
                    }
                    else
                        if (req._type.toLowerCase().equals(xGetAppliInfo))
                        {
                            getAppliInfo(request, req, res);
                        }
        }

        catch (CATServiceException ex)
        {
            // A CATServiceException is logged and the client disposed, but no reply is written.
            ex.printStackTrace();
            disposeSSOClient();
            return;
        }
        catch (Exception ex)
        {
            // The client is disposed first, so a failure while writing the error reply cannot
            // leave it open.
            disposeSSOClient();
            trace.println("Login servlet failed : " + ex);
            ex.printStackTrace();
            try
            {
                sendResponse(request, res, "1", "Undefined", "Servlet error");
            }
            catch (IOException ioex)
            {
                System.out.println("Fatal error : " + ioex);
                ioex.printStackTrace();
            }
            return;
        }
        // Normal completion also disposes the client, so no credential carries over to the next
        // request on this instance.
        disposeSSOClient();
    }

    /**
     * Base for all XML element handlers. A handler holds a link to the Req or Res it fills or
     * reads, keeps children in a Vector created on first addChild, and by default reports no text
     * and ignores text set on it.
     */
    public abstract static class Bas implements ICATXml
    {
        Req _req;

        Res _res;

        Vector _children;

        public void addChild(ICATXml child)
        {
            if (_children == null)
                _children = new Vector();
            _children.addElement(child);
        }

        public Enumeration getChildren()
        {
            return _children == null ? null : _children.elements();
        }

        public String getValue()
        {
            return null;
        }

        public void setValue(String value)
        {
        }
    }

    /**
     * Root object of a parsed request; its fields are filled by the child handlers and read by the
     * request handlers. The constructor ignores its parent because Request is the root element.
     */
    public static class Req extends Bas
    {
        private String _type;

        private String _token;

        private String _applicationName;

        private String _applicationInfo;

        private String _message;
        
        private String _logContent;

        public Req(ICATXml parent)
        {
        }
    }

    /**
     * Reply object; sendResponse sets its three fields just before writing, and Sta, Tor and Msr
     * read them back.
     */
    public static class Res extends Bas
    {
        private String _status;

        private String _token;

        private String _message;

        public Res(ICATXml parent)
        {
        }
    }

    /**
     * Each request child handler keeps its parent Req and copies the element text into one Req
     * field; Typ fills _type, and the four classes below do the same for token, application name,
     * application info and message.
     */
    public static class Typ extends Bas
    {
        public Typ(ICATXml parent)
        {
            super._req = (Req) parent;
        }

        public void setValue(String value)
        {
            super._req._type = value;
        }
    }

    public static class Tok extends Bas
    {
        public Tok(ICATXml parent)
        {
            super._req = (Req) parent;
        }

        public void setValue(String value)
        {
            super._req._token = value;
        }
    }

    public static class ApN extends Bas
    {
        public ApN(ICATXml parent)
        {
            super._req = (Req) parent;
        }

        public void setValue(String value)
        {
            super._req._applicationName = value;
        }
    }

    public static class ApI extends Bas
    {
        public ApI(ICATXml parent)
        {
            super._req = (Req) parent;
        }

        public void setValue(String value)
        {
            super._req._applicationInfo = value;
        }
    }

    public static class Msg extends Bas
    {
        public Msg(ICATXml parent)
        {
            super._req = (Req) parent;
        }

        public void setValue(String value)
        {
            super._req._message = value;
        }
    }
    
   
    /**
     * Each response child handler keeps its parent Res and returns one of its fields as the
     * element text; Sta returns the status, and Tor and Msr return the token and message.
     */
    public static class Sta extends Bas
    {
        public Sta(ICATXml parent)
        {
            super._res = (Res) parent;
        }

        public String getValue()
        {
            return super._res._status;
        }
    }

    public static class Tor extends Bas
    {
        public Tor(ICATXml parent)
        {
            super._res = (Res) parent;
        }

        public String getValue()
        {
            return super._res._token;
        }
    }

    public static class Msr extends Bas
    {
        public Msr(ICATXml parent)
        {
            super._res = (Res) parent;
        }

        public String getValue()
        {
            return super._res._message;
        }
    }

    /**
     * Does nothing when request is null; otherwise it stores the three values in res, writes the
     * reply XML and closes the writer.
     */
    void sendResponse(CATServletRequest request,Res res,String status,String token,String message) throws IOException 
    {
        if ( request == null)
        {
            return;
        }
        PrintWriter out = request.getWriter();
        res._status = status;
        res._token = token;
        res._message = message;
        _xmlresponse.writeXml(res, out, null);
        // Closing the writer ends the reply body for this request.
        out.close();
    }

    /**
     * Wraps the LTPA token text as a credential whose name and application type are both
     * "SSOCredential"; getUserFromLtpa hands it to the SSO client.
     */
    private SSOCredential buildSSOCredential(String credentialValue)
    {
        SSOCredential ltpacrl = new SSOCredential();
        ltpacrl.setCredentialName("SSOCredential");
        ltpacrl.setCredentialApplicationType("SSOCredential");
        ltpacrl.setCredentialValue(credentialValue);
        return ltpacrl;
    }

    /**
     * Expects the Token element to decrypt to "user|password"; for example "u1|p1" gives username
     * u1 and password p1. With no pipe, the second nextToken throws NoSuchElementException, which
     * request reports as "Servlet error". With "u1|p1|x", the password is only p1.
     */
    private void login(CATServletRequest request, Req req,Res res) throws IOException
    {

        String magic = cryptBlackBox.uncrypt(req._token);

        StringTokenizer stringtokenizer = new StringTokenizer(magic, xPipe);
        String username = stringtokenizer.nextToken(xPipe);

        String password = stringtokenizer.nextToken(xPipe);

        // Null means the HTTP login failed or its reply held no SSOUser token. On success the new
        // token is encrypted, stored in req._token and returned with status 0; on failure the
        // received token is echoed back.
        String ltpaToken = getLtpaTokenFromUserPassword(username, password);
        if (ltpaToken != null)
        {
            req._token = cryptBlackBox.crypt(ltpaToken);
            trace.println("Login : user/pwd OK");
            sendResponse(request,res,"0", req._token, "Login OK");
        }
        else
        {
            trace.println("KO  !");
            sendResponse(request,res,"1", req._token, "Login KO");
        }

    }

    /**
     * Accepts only when the user named before the pipe in the decrypted Token equals the user the
     * LTPA token resolves to. For example, a token decrypting to "u1|LtpaToken=abc" passes only if
     * LtpaToken=abc resolves to u1. An empty resolved name fails.
     */
    private void check(CATServletRequest request, Req req,Res res) throws IOException
    {
        String ltpaToken = getLtpaTokenFromRequest(req);
        String requestUsername = getUsernameFromRequest(req);
        String ltpaUsername = getUserFromLtpa(ltpaToken);
        if (ltpaUsername != null)
        {
            // On success the reply token is the LTPA token newly encrypted, not the token that was
            // received.
            if ((ltpaUsername != null) && !ltpaUsername.equals("") && 
                 ltpaUsername.equals(requestUsername))
            {
                trace.println("Login : user/pwd OK");
                sendResponse(request,res,"0", cryptBlackBox.crypt( ltpaToken), "Credential OK");
            }
            else
            {
                trace.println("KO  Users don't match!");
                sendResponse(request,res,"1", req._token, "check KO");
            }
        }
        else
        {
            trace.println("KO  Invalid Ltpa!");
            sendResponse(request,res,"1", req._token, "check KO");
        }

    }

    /**
     * Unlike check, this only requires that the LTPA token resolves to some user; the application
     * decision comes from the SSO client.
     */
    private void isAuthorized(CATServletRequest request, Req req,Res res) throws IOException
    {
        boolean isAuthorized = false;
        if (debug)
        {
            trace.println("Call of isAuthorised ...");
        }
        String ltpaToken = getLtpaTokenFromRequest(req);
        String currentUser = getUserFromLtpa(ltpaToken);
        if (currentUser != null)
        {
            // The client returned here is the one on which getUserFromLtpa just set the
            // credential, so the authorization is evaluated for that token's user before the
            // client is disposed.
            isAuthorized = getSSOClient().isAuthorized(req._applicationName);
            disposeSSOClient();
        }
        else
        {
            trace.println("currentUser unknown !!!!");
        }
        if (isAuthorized)
        {
            sendResponse(request, res, "0", cryptBlackBox.crypt(ltpaToken), "Authorization OK");
        }
        else
        {
            trace.println("KO  !");
            sendResponse(request, res, "1", req._token, "Authorization KO");
        }
    }

    /**
     * The reply message is an encrypted "name|value" pair for the credential named by
     * ApplicationInfo.
     */
    private void getAppliInfo(CATServletRequest request, Req req,Res res) throws IOException
    {
        String applicationInfo = "";
        
        // R13 repositories answer through dirac instead of the SSO client.
        if (R13Repository)
        {
            getAppliInfoR13(request, req, res);            
        }
        else
        {
            String ltpaToken = getLtpaTokenFromRequest(req);
            SecuritySSOIJClient secGroupClient = getSSOClient();  
                
            String currentUser = getUserFromLtpa(ltpaToken);
            // Both getSSOClient calls return the same instance, so this check runs with the
            // credential that getUserFromLtpa set on the line before.
            boolean isAuthorized = secGroupClient.isAuthorized(req._applicationName);
            
            if ((currentUser!=null) && isAuthorized)
            {
        
                // Takes the first credential whose name equals ApplicationInfo; for example, name
                // "db" with value "x" gives crypt("db|x"). If none matches, the reply still has
                // status 0 with an empty message.
                SSOCredential[] ssoCredentialInfoList = secGroupClient.getAllCredentialsForApplication(req._applicationName, "");
                for (int i=0; i<ssoCredentialInfoList.length; i++)
                {
                    if (ssoCredentialInfoList[i].getCredentialName().equals(req._applicationInfo))
                    {
                         StringBuffer buf = new StringBuffer();
                         buf.append(req._applicationInfo).append(xPipe).append(ssoCredentialInfoList[i].getCredentialValue());
                         applicationInfo = buf.toString();
                         applicationInfo = cryptBlackBox.crypt(applicationInfo);
                       
                         break;
                    }
                }
                disposeSSOClient();
                // The client is disposed before the reply is written, on both the success and
                // failure branches.
                sendResponse(request,res,"0", cryptBlackBox.crypt( ltpaToken), applicationInfo);
                return;
            }
            else
            {
                disposeSSOClient();
               // Even on failure the reply carries the LTPA token newly encrypted, unlike the
               // other failure replies, which echo the received token.
               sendResponse(request,res,"1", cryptBlackBox.crypt( ltpaToken), "Application data query KO");
               return;   
            }
            
        }
    }

    /**
     * Accepts several token forms. Text starting with "LtpaToken=" is returned as is; text without
     * "LtpaToken" anywhere is decrypted first. For example, crypt("u1|LtpaToken=abc") decrypts to
     * "u1|LtpaToken=abc", and the part after the first pipe, "LtpaToken=abc", is returned. A null
     * Token element throws NullPointerException, which request turns into a "Servlet error" reply.
     */
    private String getLtpaTokenFromRequest(Req req)
    {
        String ltpaToken = req._token;
        if (ltpaToken.startsWith("LtpaToken="))
        {
           return ltpaToken;
        }
        // Either It is a crypted string
        if (ltpaToken.indexOf("LtpaToken")<0)
        {
            // Text that already contains "LtpaToken" somewhere but does not start with it skips
            // this decryption and goes straight to the pipe split.
            ltpaToken = cryptBlackBox.uncrypt(ltpaToken);
        }
        // The uncrypted value may already be a plain LtpaToken
        if (ltpaToken.startsWith("LtpaToken="))
        {
           return ltpaToken;
        }
        
        // Or a couple user|token
        int postIndex = ltpaToken.indexOf(xPipe);
        // A part after the pipe that is not a plain LtpaToken is decrypted once more and returned
        // without further checks.
        if (postIndex != -1)
        {
            ltpaToken = ltpaToken.substring(postIndex+1);
            if (ltpaToken.startsWith("LtpaToken="))
            {
               return ltpaToken;
            }
            else
            {
                return cryptBlackBox.uncrypt(ltpaToken);
            }
        }
        // With no recognizable form, an LtpaToken with an empty value is returned and resolved
        // like any other token.
        return "LtpaToken=";
    }

    /**
     * Returns the token from an SSOUser reply of the sso2 endpoint, or null on any failure.
     */
    private String getLtpaTokenFromUserPassword(String username, String password)
    {
       disposeSSOClient();
       // Starts with no SSO client and an empty CATClientCookies store before connecting.
       CATClientCookies.getInstance().clearCookies();
       CATSession session = CATSession.getCurrentSession();
       session.getEnv();
       String serverName = (String) session.getProperty("HTTP.Server");
       String contextPath = (String) session.getProperty("HTTP.ContextPath");
       // Preparing connection
       StringBuffer  workingUrl = new StringBuffer();
       workingUrl.append(serverName).append(contextPath).append("/").append("sso2").append("/");
       String url = workingUrl.toString();
       HttpConnection conn = new HttpConnection();
       Hashtable hash = new Hashtable();
       // HTTP Basic credentials: base64 of "user:password" in the platform default charset, sent
       // with a leading space before "Basic".
       String strToAuthentify = username + ":" + password;
       byte[] bytesToAuthentify = strToAuthentify.getBytes();
       String auth = Util.base64(bytesToAuthentify);
       StringBuffer authBuffer = new StringBuffer();
       authBuffer.append(" Basic ").append(auth);
       auth = authBuffer.toString();
       hash.put("Authorization", auth);
       hash.put("Content-Type", "text");
       try
       {
        // transport calls back into this servlet: serialize sends no body and deserialize sets
        // _currentToken, so the return value is whatever the reply put there. Any exception yields
        // null.
        conn.transport( new URL(url), hash, this, this);
        return this._currentToken; 

       }
       catch(Exception ex)
       {
           if (debug)
              ex.printStackTrace();
           return null;
       }
               
    }
    
    /**
     * The credential stays set on the shared client after this returns, which is what the later
     * isAuthorized and getAllCredentialsForApplication calls in the same request rely on.
     */
    private String getUserFromLtpa(String ltpaToken)
    {   
        SecuritySSOIJClient secGroupClient = getSSOClient();  
                
        /* set credential from transaction header */
        secGroupClient.setAuthenticationCredential(buildSSOCredential(ltpaToken));
         
        /* Then fetch user */
        String currentUser =  secGroupClient.getAuthenticatedUsername();
        return currentUser;
    }

    /**
     * Parses the reply with the shared XmlElement schema; only a root tag of SSOUser updates the
     * fields, and any other root leaves them as request reset them.
     */
    public void deserialize(InputStream stream) throws TransportException
    {
        // Read the stream as an XML
        InputStreamReader isr = new InputStreamReader(stream);
        CATXmlApplication xmllogin = XmlElement.xmlApplication;

        XmlElement rootElement = (XmlElement) xmllogin.readXmlStream(isr);
        // Detect tag name
        String tagname = rootElement.getTag();
        // Reads the user and token attributes of the SSOUser root into the fields that
        // getLtpaTokenFromUserPassword returns.
        if (tagname.equals("SSOUser"))
        {
            _currentUser = rootElement.getAttributeValue("user");
            _currentToken = rootElement.getAttributeValue("token");
        }
    }

    /**
     * Leaves the request body empty; the login is carried only by the headers.
     */
    public void serialize(OutputStream stream) throws TransportException
    {
    }
    
    /**
     * Same user match as check, then a repository authorization and an attribute lookup through
     * dirac. Both replies echo the received token instead of a newly encrypted one.
     */
    private void getAppliInfoR13(CATServletRequest request, Req req,Res res)  throws IOException
    {  
        
        String requestUsername = getUsernameFromRequest(req) ;
        String ltpaToken = getLtpaTokenFromRequest(req);
        String ltpaUsername = getUserFromLtpa(ltpaToken);
        // A null request user, from a token without a pipe, can never equal a resolved name, so it
        // fails here.
        if ((ltpaUsername == null) || ltpaUsername.equals("") ||
             !ltpaUsername.equals(requestUsername))
        {
            trace.println("KO  Users don't match!");
            sendResponse(request,res,"1", req._token, "Authorization KO");
            return ;
        }
             
            if (debug) {
                trace.println("GetAppliInfo: Call of isAuthorised ...");            
            }
            try {
                                
                // Denial is signalled by DirectoryAccessException, not by a return value, so only
                // the catch below sends "Authorization KO".
                dirac.isAuthorised(requestUsername, req._applicationName);
                if (debug) {
                    trace.println("OK authorisation done");                        
                }
            } 
            catch (DirectoryAccessException ex) {
                trace.println("KO " + ex + " !");
                sendResponse(request,res,"1", req._token, "Authorization KO");
                return ;
            }
            
            StringBuffer ai = new StringBuffer();
            if (debug) {
                trace.println("GetAppliInfo: Call of getApplicationInfo for user " + requestUsername + " and attribute " + req._applicationName + req._applicationInfo + "...");            
            }
            try {
                // Call it with the security manager credential
                dirac.getApplicationInfo(requestUsername, req._applicationName, "UNIX", req._applicationInfo, ai, valCATLoginSecurityManagerCredential);
                StringBuffer buf = new StringBuffer();
                buf.append(req._applicationInfo).append(xPipe).append(ai.toString());
                String applicationInfo = buf.toString();
                applicationInfo = cryptBlackBox.crypt(applicationInfo);
                // After a reply has been written here, only the debug trace follows.
                sendResponse(request,res,"0", req._token, applicationInfo);
            } 
            catch (DirectoryAccessException ex) {
                    trace.println("KO " + ex + " !");
                    sendResponse(request,res,"1", req._token, "Application data query KO");
                    return ;
            }
            if( debug) {
                    trace.println("OK done");                        
            }
    
    }
    
    /**
     * Returns the text before the first pipe of the decrypted Token, for example "u1" from
     * "u1|LtpaToken=abc", or null when there is no pipe.
     */
    private String getUsernameFromRequest(Req req)
    {
            String magic = cryptBlackBox.uncrypt(req._token);
            String username = null;
            int pos = magic.indexOf(xPipe);
            // A pipe at position 0 gives an empty username rather than null.
            if (pos >= 0) {
                username = magic.substring(0, pos);
            }
            return username;
    }
    
    /**
     * Calling it with no client only leaves the field null, so handlers and request can each call
     * it without checking first.
     */
    private void disposeSSOClient()
    {
        if (_client != null) _client.dispose();
        _client = null;
    }
    
    /**
     * Creates a client on first use and then returns the same instance until disposeSSOClient, so
     * credentials set by getUserFromLtpa reach later calls in the same request.
     */
    private SecuritySSOIJClient getSSOClient()
    {
        if (_client == null) _client = new SecuritySSOJClientImpl();
        return _client;
    }

}
