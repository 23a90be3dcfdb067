/*
 * Loads SSO client settings from a properties file found under a resource path into static
 * properties shared by all instances, then builds the configured client class by reflection on
 * request. The constructor must run first so getSSOClient can read the class name; if loading
 * fails, getSSOClient returns null.
 */
package com.lanvebex.plmsecssojclient;

import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * SSO Client Factory.
 *
 */
public class SecuritySSOJClientFactory {

    private static final String _ssoClientFileLocation = "resources" + File.separator + "sso" + File.separator +
            "SSOClient.properties";
    /**
     * Static, so every factory reads the same properties, and a later constructor call adds to or
     * overwrites earlier keys.
     */
    private static Properties ssoProp = new Properties();
    public static final String JCLIENT_CLASSNAME = "SecuritySSOJClientClassname";
    /**
     * When non-null, getSSOClient returns it and skips reflection; nothing in this class assigns
     * it.
     */
    public static SecuritySSOIJClient _client=null;

    /**
     * Constructor
     * 
     * @param ressourcePath , the ressource path where you find the "resources" directory
     */
    public SecuritySSOJClientFactory(String ressourcePath) {

        FileInputStream in = null;

        try {
        	System.out.println("SSO ressourcePath="+ressourcePath);
            File myfile = CATUtilities.searchFile(ressourcePath, _ssoClientFileLocation);
            System.out.println("SSO myfile Path="+myfile.getPath());
            in = new FileInputStream(myfile);
        } catch (Exception e2) {
            System.out.println(_ssoClientFileLocation + " was not found in resourcepath! The SSO Client can not be instanciate ");
            // Returns without loading, so getSSOClient finds no class name and returns null.
            return;
        }

        try {
            ssoProp.load(in);
        } catch (IOException e) {
            System.out.println("The following file could not be loaded " + _ssoClientFileLocation
                    + ". The SSO Servlet could not be initialized.");
            e.printStackTrace();
        } finally {
            // in is non-null here because the first block returned on any failure.
            try { in.close(); } catch (IOException e) { }
        }

    }

    /**
     * @return Returns the ssoClientProperties.
     */
    public static Properties getSSOClientProperties() {
        return ssoProp;
    }

    /**
     * Returns The SSO Java Client.
     * 
     * @return the cached client if set, otherwise a new instance of the configured class, or null if it cannot be created
     */
    public SecuritySSOIJClient getSSOClient() {
    	
  		if(_client!=null)
    		return _client;
    	
        String className = ssoProp.getProperty(JCLIENT_CLASSNAME);
        SecuritySSOIJClient  client = null;
        try {
            // Needs a public no-argument constructor; a missing property makes forName throw,
            // which is caught. Each call builds a new instance, since the result is not stored in
            // _client.
            client = (SecuritySSOIJClient ) (Class.forName(className).getConstructor().newInstance());
        } catch (Exception e) {
            System.out.println("SSO client : " + className + " not found\n");
        }
       return client;
    }

}
