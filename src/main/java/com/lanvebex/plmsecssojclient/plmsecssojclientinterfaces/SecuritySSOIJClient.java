package com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces;

import com.lanvebex.catjsystem.CATICookieFilter;
import com.lanvebex.catjsystem.CATILogin;
import com.lanvebex.plmsecssobase.SSOCredential;

/**
 *Interface of SecuritySSOJClient
 *
 */
public interface SecuritySSOIJClient extends CATILogin,CATICookieFilter{

	/** Get the list of application & instance for which credential record are defined
	 * @param appli
	 */
	public String[] getRegisteredInstancesForApplication(String appli);

	/** Get the credential of this application & instance  
	 * @param applicationName The application name of the application. 
	 * 
	 * @param instanceName
	 * @return The credential of the instance. 
	 */
	public SSOCredential[] getAllCredentialsForApplication(String applicationName, String instanceName);

	/**
	 * Stores the credential array for one application and instance, with a caller-chosen
	 * transaction flag.
	 */
	public void setAllCredential(String applicationName,String instanceName,SSOCredential creds[],boolean transactionFlag);
	/**
	 * Returns an int, which callers receive after credential changes made through
	 * setAllCredential.
	 */
	public int commitCredentialChanges();

	/**
	 * Returns the list of the application names on which the current authenticated user
	 * has privilege.
	 * 
	 * @return the list of the application the user is authorized to.
	 */
	public String[] getAuthorizedApplications();

	/**
	 * Tells whether the authenticated user has privilege on this application
	 * 
	 * @return  true if the user has privilege on this application otherwise false
	 */
	public boolean isAuthorized(String applicationName);

	/**
	 * Logs in the specified user with this password. 
	 * 
	 * @param username the name of the user
	 * @param password the password
	 * 
	 * 
	 */
	public void authenticate(String username, String password);

	/**
	 * Tells whether the authentication token stored on the client is valid.
	 * 
	 * @return true if the token is valid otherwise false .
	 */
	public boolean isAuthenticationTokenValid(); 

	/**
	 * Returns the credentials for the authentication token that is stored on the
	 * client. 
	 * 
	 * @return the saved credentials. 
	 */
	public SSOCredential getAuthenticationCredential();
	
	/**
	 * Set the current authentication credential. 
	 */
	public void setAuthenticationCredential(SSOCredential ssoCred );

	/**
	 * 
	 * @return The logged user's name if any or null.
	 */
	public  String getAuthenticatedUsername();

    /**
     * Return true if SSO is activated
     */
    public boolean isSSOActivated();
    
    /**
     * Return true if Env is Secured
     */
    public boolean isEnvSecured();
	
	/**
	 * Releases the client.
	 */
	public void dispose();    
}
