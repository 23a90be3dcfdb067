// Stand-in for the web framework's DirectoryAccessInterface: the user directory the login servlet asks.
package com.lanvebex.catjsystem.catjsysso;

public interface DirectoryAccessInterface
{
    /** Throws where the user may not use the application. */
    void isAuthorised(String user, String application) throws DirectoryAccessException;

    /** Appends the value of the information infoName of the user for the application to result. */
    void getApplicationInfo(String user, String application, String system, String infoName, StringBuffer result,
            String credential) throws DirectoryAccessException;
}
