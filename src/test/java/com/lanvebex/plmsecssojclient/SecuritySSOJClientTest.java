/*
 * JUnit tests of the SSO client that SecuritySSOJClientFactory builds from the resource path
 * ".:stubs". They cover password authentication, handing a token to a second client, authorization
 * lists, committing and reading credentials per application instance, the settings properties,
 * answers to Basic challenges and cookie filtering. Each test runs in a fresh CATSession bound to
 * its thread, and each client it creates is disposed at the end.
 */
package com.lanvebex.plmsecssojclient;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.plmsecssobase.SSOCredential;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecuritySSOJClientTest
{
    /**
     * The Basic challenge that login is asked to answer; its realm matches the one CATServletHost
     * sends with a 401.
     */
    private static final String CHALLENGE = "WWW-Authenticate: Basic realm=\"SSO\"";

    /** Each test in a session of its own, as each request of a host has. */
    @BeforeEach
    void newSession()
    {
        // setCurrentSession binds the new session to the running thread, so nothing a previous
        // test left in the thread's session is seen.
        CATSession.setCurrentSession(new CATSession());
    }

    static SecuritySSOIJClient client(String user, String password)
    {
        SecuritySSOIJClient client = new SecuritySSOJClientFactory(".:stubs").getSSOClient();
        client.authenticate(user, password);
        return client;
    }

    @Test
    void authenticateChecksThePassword()
    {
        SecuritySSOIJClient client = client("alice", "alice-pw");
        assertEquals("alice", client.getAuthenticatedUsername());
        assertTrue(client.isAuthenticationTokenValid());
        client.dispose();

        // A wrong password leaves the client unauthenticated: the user name is the empty string,
        // not null, and the token is invalid.
        client = client("alice", "wrong");
        assertEquals("", client.getAuthenticatedUsername());
        assertFalse(client.isAuthenticationTokenValid());
        client.dispose();
    }

    @Test
    void tokenAuthenticatesAnotherClient()
    {
        SecuritySSOIJClient first = client("alice", "alice-pw");
        SSOCredential token = first.getAuthenticationCredential();
        first.dispose();
        // The token credential is named "SSO", and its value is an LtpaToken cookie string.
        assertEquals("SSO", token.getCredentialName());
        assertTrue(token.getCredentialValue().startsWith("LtpaToken="));

        SecuritySSOIJClient second = new SecuritySSOJClientFactory(".:stubs").getSSOClient();
        // A client that never authenticated has no valid token until it receives the first
        // client's credential, which then also yields the user name, even though the first client
        // was already disposed.
        assertFalse(second.isAuthenticationTokenValid());
        second.setAuthenticationCredential(token);
        assertTrue(second.isAuthenticationTokenValid());
        assertEquals("alice", second.getAuthenticatedUsername());
        second.dispose();
    }

    @Test
    void authorization()
    {
        SecuritySSOIJClient client = client("alice", "alice-pw");
        // The applications are compared as a list, so the order ERP, MAIL is part of the
        // expectation.
        assertEquals(List.of("ERP", "MAIL"), Arrays.asList(client.getAuthorizedApplications()));
        assertTrue(client.isAuthorized("ERP"));
        assertFalse(client.isAuthorized("PDM"));
        client.dispose();
    }

    @Test
    void credentialsAreCommittedAndReadBack()
    {
        SecuritySSOIJClient client = client("bob", "bob-pw");
        SSOCredential login = new SSOCredential();
        login.setCredentialName("login");
        login.setCredentialValue("bob-site2");
        client.setAllCredential("PDM", "site2", new SSOCredential[] { login }, true);
        assertEquals(SecuritySSOJClientImpl.OK, client.commitCredentialChanges());

        // The instances are sorted before comparing because their order is not asserted; site1
        // already held a credential, "bob-pdm", before this test stored site2.
        assertEquals(List.of("site1", "site2"), Arrays.stream(client.getRegisteredInstancesForApplication("PDM")).sorted().toList());
        assertEquals("bob-site2", client.getAllCredentialsForApplication("PDM", "site2")[0].getCredentialValue());
        // An empty instance name gives the site2 credential here, the same as naming site2.
        assertEquals("bob-site2", client.getAllCredentialsForApplication("PDM", "")[0].getCredentialValue());
        assertEquals("bob-pdm", client.getAllCredentialsForApplication("PDM", "site1")[0].getCredentialValue());
        client.dispose();
    }

    @Test
    void settingsTellActivationAndSecuredEnvironment()
    {
        SecuritySSOIJClient client = new SecuritySSOJClientFactory(".:stubs").getSSOClient();
        assertTrue(client.isSSOActivated());
        assertFalse(client.isEnvSecured());
        // An existing client's answer changes once the shared properties say "YES", so the setting
        // is read at each call.
        SecuritySSOJClientFactory.getSSOClientProperties().setProperty("SSOSecuredEnvironment", "YES");
        assertTrue(client.isEnvSecured());
        // The properties are shared through the factory, so the value is set back to "no" for the
        // other tests.
        SecuritySSOJClientFactory.getSSOClientProperties().setProperty("SSOSecuredEnvironment", "no");
        client.dispose();
    }

    @Test
    void loginAnswersBasicChallenges()
    {
        SecuritySSOIJClient refused = client("alice", "wrong");
        // A client whose authentication failed answers with a Basic header built from its own user
        // and password, the Base64 of "alice:wrong".
        String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("alice:wrong".getBytes());
        assertArrayEquals(new String[] { basic }, refused.login(CHALLENGE));
        refused.dispose();

        SecuritySSOIJClient client = client("alice", "alice-pw");
        String token = client.getAuthenticationCredential().getCredentialValue();
        // An authenticated client answers with its token as a Cookie header line instead.
        assertArrayEquals(new String[] { "Cookie:" + token }, client.login(CHALLENGE));
        assertNull(client.login("WWW-Authenticate: Negotiate"));
        assertNotNull(client.login(CHALLENGE));
        // This is the fourth challenge to this client, counting the Negotiate one, so it gets
        // null, as the message says.
        assertNull(client.login(CHALLENGE), "more than three challenges within 1.5 s");
        client.dispose();
    }

    @Test
    void filterCookiesTakesAndAddsTheSessionCookies()
    {
        SecuritySSOIJClient client = new SecuritySSOJClientFactory(".:stubs").getSSOClient();
        // On "Receive", LtpaToken and JSESSIONID cookies are taken out and other cookies pass. On
        // "Send", the two taken earlier are appended after the cookies given, in the order they
        // came. No authentication is needed for this.
        assertArrayEquals(new String[] { "Receive" }, client.filterCookies(new String[] { "Receive", "LtpaToken=t1" }));
        assertArrayEquals(new String[] { "Receive" }, client.filterCookies(new String[] { "Receive", "JSESSIONID=s1" }));
        assertEquals(2, client.filterCookies(new String[] { "Receive", "other=1" }).length);
        assertArrayEquals(new String[] { "Send", "a=1", "LtpaToken=t1", "JSESSIONID=s1" },
                client.filterCookies(new String[] { "Send", "a=1" }));
        client.dispose();
    }

    @Test
    void disposedClientAnswersNoMore()
    {
        SecuritySSOIJClient client = client("alice", "alice-pw");
        assertEquals("alice", client.getAuthenticatedUsername());
        client.dispose();
        // The user name is empty again after dispose.
        assertEquals("", client.getAuthenticatedUsername());
    }
}
