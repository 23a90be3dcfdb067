// Stand-in for the SSO server's SSOIServer: the SSO service, answering for the caller it authenticates.
package com.lanvebex.plmsecssoserver.plmsessosrvinterfaces;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.plmsecssobase.SSOCredential;

public interface SSOIServer
{
    String getAuthenticatedUsername() throws CATServiceException;

    SSOCredential getSSOToken() throws CATServiceException;

    String[] getAuthorizedApplications() throws CATServiceException;

    boolean isSSOUserAuthorized(String application) throws CATServiceException;

    String[] getUserApplicationInstances(String application) throws CATServiceException;

    /** Instance "" is the application's default instance. */
    SSOCredential[] getUserCredentials(String application, String instance) throws CATServiceException;

    void setUserCredentials(String application, String instance, SSOCredential[] credentials, boolean isDefault)
            throws CATServiceException;

    String getDefaultInstanceName(String application) throws CATServiceException;
}
