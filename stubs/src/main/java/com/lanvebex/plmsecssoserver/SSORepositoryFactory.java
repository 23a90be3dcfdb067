// Stand-in for the SSO server's SSORepositoryFactory: the directory named by SSORepositoryClassname in
// resources/sso/SSOClient.properties on the resource path, null where none is named.
package com.lanvebex.plmsecssoserver;

import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.catjsysso.DirectoryAccessInterface;
import com.lanvebex.catjsystem.catjsysso.ImplementationLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SSORepositoryFactory
{
    private String resourcePath;

    public SSORepositoryFactory(String resourcePath)
    {
        this.resourcePath = resourcePath;
    }

    public DirectoryAccessInterface getSSORepository()
    {
        Properties properties = new Properties();
        File file = CATUtilities.searchFile(resourcePath, "resources" + File.separator + "sso" + File.separator
                + "SSOClient.properties");
        if (file == null)
            return null;
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        catch (Exception e)
        {
            System.out.println("SSORepositoryFactory: " + file + " could not be read: " + e);
            return null;
        }
        return (DirectoryAccessInterface) new ImplementationLoader().getImplementation(properties,
                "SSORepositoryClassname");
    }
}
