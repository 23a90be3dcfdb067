/*
 * Command-line walk through the SSO client: it builds a client from a resource path, authenticates
 * a user with a password, and prints the user, token and settings. When an application is given,
 * it also prints that application's authorization and instances. It can store name=value
 * credentials and commit them, then reads that application's credentials back.
 */
import com.lanvebex.plmsecssobase.SSOCredential;
import com.lanvebex.plmsecssojclient.SecuritySSOJClientFactory;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;

import java.util.Arrays;

/**
 * Example of the SSO client library.
 * Arguments: resourcePath user password [application [instance [name=value ...]]]
 */
public class SSOClientExample
{
    public static void main(String[] args)
    {
        // With fewer than three arguments there is no resource path, user and password to work
        // with, so only the usage line is printed.
        if (args.length < 3)
        {
            System.out.println("usage: SSOClientExample resourcePath user password [application [instance [name=value ...]]]");
            return;
        }
        SecuritySSOIJClient client = new SecuritySSOJClientFactory(args[0]).getSSOClient();
        client.authenticate(args[1], args[2]);
        System.out.println("authenticated user: " + client.getAuthenticatedUsername());
        System.out.println("token valid: " + client.isAuthenticationTokenValid());
        SSOCredential token = client.getAuthenticationCredential();
        // A null credential prints as null instead of being dereferenced.
        System.out.println("token: " + (token == null ? null : token.getCredentialValue()));
        System.out.println("SSO activated: " + client.isSSOActivated() + ", environment secured: " + client.isEnvSecured());
        System.out.println("authorized applications: " + Arrays.asList(client.getAuthorizedApplications()));
        if (args.length > 3)
        {
            String application = args[3];
            // Without a fifth argument the instance is the empty string.
            String instance = args.length > 4 ? args[4] : "";
            System.out.println("authorized for " + application + ": " + client.isAuthorized(application));
            System.out.println("instances: " + Arrays.asList(client.getRegisteredInstancesForApplication(application)));
            if (args.length > 5)
            {
                // Each argument from the sixth on becomes one credential. For "login=bob" the name
                // is the text before the first '=', "login", and the value is the rest, "bob". An
                // argument without '=' gives indexOf -1, so substring(0, -1) throws.
                SSOCredential[] credentials = new SSOCredential[args.length - 5];
                for (int i = 5; i < args.length; i++)
                {
                    credentials[i - 5] = new SSOCredential();
                    credentials[i - 5].setCredentialName(args[i].substring(0, args[i].indexOf('=')));
                    credentials[i - 5].setCredentialValue(args[i].substring(args[i].indexOf('=') + 1));
                }
                // The credentials are set and then committed, and the commit result is printed,
                // before they are read back below.
                client.setAllCredential(application, instance, credentials, true);
                System.out.println("commit: " + client.commitCredentialChanges());
            }
            SSOCredential[] credentials = client.getAllCredentialsForApplication(application, instance);
            for (int i = 0; i < credentials.length; i++)
                System.out.println("credential " + credentials[i].getCredentialName() + "=" + credentials[i].getCredentialValue());
        }
        // After dispose the tests find the client reporting an empty user name.
        client.dispose();
    }
}
