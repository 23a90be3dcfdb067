/*
 * Integration tests that serve SSOWASClientServlet as sso and SSOWASClientServlet2 as sso2 under
 * /login with CATServletHost on a free loopback port, and talk to them over HTTP. Requests to sso
 * are XML sent in a form field named xml, and each answer is split into status, token and message.
 * User|password and user|token pairs travel encrypted with AESCrypt. The two tests that change
 * CATInstallPath and start new hosts are ordered last and set the property back to ".:stubs".
 */
package com.lanvebex.plmsecssojclient.wasimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.catjsystem.CATServletHost;
import com.lanvebex.catjsystem.catjsysso.AESCrypt;
import com.lanvebex.plmsecssojclient.SecuritySSOJClientFactory;
import com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The servlets' settings and init are static: the tests that init them again come last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSOWASClientServletTest
{
    /**
     * Each entry is name=class, and the name becomes the path segment under the context path, as
     * in /login/sso.
     */
    private static final String[] SERVLETS = { "sso=com.lanvebex.plmsecssojclient.wasimpl.SSOWASClientServlet",
            "sso2=com.lanvebex.plmsecssojclient.wasimpl.SSOWASClientServlet2" };

    /**
     * One AESCrypt is used both ways: what it crypts the servlets can read, and the tokens they
     * answer are uncrypted with it.
     */
    private static final AESCrypt CRYPT = new AESCrypt();

    private static HttpServer host;

    @BeforeAll
    static void startHost() throws Exception
    {
        // Port 0 lets the host take a free port, which url reads back from the server address.
        host = CATServletHost.start(0, "/login", SERVLETS);
    }

    static String url(HttpServer server)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/login/";
    }

    static String post(HttpServer server, String form) throws Exception
    {
        // The XML goes form-encoded because CATServletHost parses a body into parameters only when
        // its Content-Type is application/x-www-form-urlencoded.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url(server) + "sso"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Status, token and message of the servlet's answer to a request of this type. */
    static String[] ask(HttpServer server, String type, String token, String application, String info) throws Exception
    {
        // Values are inserted into the XML as given, without escaping.
        String xml = "<Request><Type>" + type + "</Type><Token>" + token + "</Token><ApplicationName>" + application
                + "</ApplicationName><ApplicationInfo>" + info + "</ApplicationInfo></Request>";
        // URLEncoder turns the markup characters into percent escapes, which the host's URLDecoder
        // reverses.
        return answer(post(server, "xml=" + URLEncoder.encode(xml, StandardCharsets.UTF_8)));
    }

    static String[] answer(String response)
    {
        // The pattern has to cover the whole response for matches() to succeed, and a failing
        // check shows the full response as its message.
        Matcher m = Pattern.compile("<Response><Status>(.*)</Status><Token>(.*)</Token><Message>(.*)</Message></Response>").matcher(response);
        assertTrue(m.matches(), response);
        return new String[] { m.group(1), m.group(2), m.group(3) };
    }

    /** Logs in through the servlet: the uncrypted token. */
    static String login(String user, String password) throws Exception
    {
        // The login token is the crypted "user|password"; the application and the info stay empty.
        String[] answer = ask(host, "login", CRYPT.crypt(user + "|" + password), "", "");
        assertArrayEquals(new String[] { "0", "Login OK" }, new String[] { answer[0], answer[2] });
        // The returned token, once uncrypted, is the value that the check and later requests pair
        // with the user name.
        return CRYPT.uncrypt(answer[1]);
    }

    @Test
    void loginChecksThePassword() throws Exception
    {
        assertTrue(login("alice", "alice-pw").startsWith("LtpaToken="));
        String[] refused = ask(host, "login", CRYPT.crypt("alice|wrong"), "", "");
        assertEquals("1", refused[0]);
        assertEquals("Login KO", refused[2]);
        // where sso2 answers no SSOUser, there is no token
        HttpServer noUser = CATServletHost.start(0, "/login", new String[] { SERVLETS[0],
                "sso2=com.lanvebex.plmsecssojclient.wasimpl.SSOWASClientServlet" });
        // Both names map to SSOWASClientServlet here, so the sso2 path answers in that servlet's
        // Response format and the login is refused.
        assertEquals("Login KO", ask(noUser, "login", CRYPT.crypt("alice|alice-pw"), "", "")[2]);
        noUser.stop(0);
    }

    @Test
    void checkMatchesTheTokenWithTheUser() throws Exception
    {
        String token = login("alice", "alice-pw");
        // check takes the crypted "user|token" and, when the token belongs to that user, answers
        // the same token crypted again.
        String[] ok = ask(host, "check", CRYPT.crypt("alice|" + token), "", "");
        assertEquals("Credential OK", ok[2]);
        assertEquals(token, CRYPT.uncrypt(ok[1]));
        // Alice's token paired with bob's name is refused, and the message is lower-case "check
        // KO" as the servlet writes it.
        assertEquals("check KO", ask(host, "check", CRYPT.crypt("bob|" + token), "", "")[2]);
    }

    @Test
    void isAuthorised() throws Exception
    {
        // isauthorised carries the same crypted user|token pair as check, and the application goes
        // in ApplicationName.
        String token = CRYPT.crypt("alice|" + login("alice", "alice-pw"));
        assertEquals("Authorization OK", ask(host, "isauthorised", token, "ERP", "")[2]);
        String[] refused = ask(host, "isauthorised", token, "PDM", "");
        assertEquals("1", refused[0]);
        assertEquals("Authorization KO", refused[2]);
    }

    @Test
    void getAppliInfoThroughTheSSOServer() throws Exception
    {
        // ApplicationInfo names the item asked for; the message decrypts to that item and alice's
        // value for ERP, "login|alice01".
        String[] answer = ask(host, "getappliinfo", CRYPT.crypt("alice|" + login("alice", "alice-pw")), "ERP", "login");
        assertEquals("0", answer[0]);
        assertEquals("login|alice01", CRYPT.uncrypt(answer[2]));
    }

    @Test
    void sso2AnswersTheUserAndTheToken() throws Exception
    {
        // The host checks the Basic header before the servlet runs and gives it bob as the session
        // user plus an LtpaToken cookie. The trailing slash still reaches the sso2 context, which
        // covers every path below it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url(host) + "sso2/")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("bob:bob-pw".getBytes())).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The token attribute holds the cookie with ";Path=/" appended, and the token value itself
        // contains neither ';' nor a quote.
        assertTrue(body.matches("<SSOUser user=\"bob\" token=\"LtpaToken=[^;\"]+;Path=/\" />\\s*"), body);
    }

    @Test
    void errorAnswers() throws Exception
    {
        // A form without an xml field, and XML that does not parse, still get an answer in the
        // Response format, with these messages.
        assertEquals("No XML request found", answer(post(host, "other=1"))[2]);
        assertEquals("XML request parsing KO", answer(post(host, "xml=%3CRequest%3E"))[2]);
    }

    @Test
    void clientAuthenticateReachesTheSSOLog()
    {
        SecuritySSOIJClient client = new SecuritySSOJClientFactory(".:stubs").getSSOClient();
        // CATLoginServletPort points the client at this host, whose /login/ssolog context prints
        // each posted body after the prefix "SSO log: ".
        SecuritySSOJClientFactory.getSSOClientProperties().setProperty("CATLoginServletPort", "" + host.getAddress().getPort());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The host prints from its own threads, but System.setOut replaces the one global stream,
        // so those lines are captured too. The finally block restores the stream even when
        // authenticate throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            client.authenticate("alice", "alice-pw");
            client.dispose();
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SSO log: "), printed.toString());
        assertTrue(printed.toString().contains("success for user 'alice'"), printed.toString());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void failedInitAnswersNotInitialized() throws Exception
    {
        // With an install path that holds no settings, the servlets' init fails and a check
        // request is answered "Not initialized".
        System.setProperty("CATInstallPath", "nowhere");
        try
        {
            HttpServer failed = CATServletHost.start(0, "/login", SERVLETS);
            assertEquals("Not initialized", ask(failed, "check", "x", "", "")[2]);
            failed.stop(0);
        }
        finally
        {
            // Restoring the property in finally keeps it at ".:stubs" even when the assertion
            // fails.
            System.setProperty("CATInstallPath", ".:stubs");
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void getAppliInfoThroughTheR13Repository() throws Exception
    {
        // Copies the SSOClient.properties found in the working directory into a temporary tree and
        // adds SSORepositoryClassname naming SSOServerImpl.
        Path settings = Files.createTempDirectory("sso").resolve("resources/sso/SSOClient.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, Files.readString(Path.of("resources/sso/SSOClient.properties"))
                + "\nSSORepositoryClassname=com.lanvebex.plmsecssoserver.plmsecssosrvimpl.SSOServerImpl\n");
        // Three parents up from the settings file is the temporary directory itself, listed ahead
        // of . and stubs in the path.
        System.setProperty("CATInstallPath", settings.getParent().getParent().getParent() + ":.:stubs");
        try
        {
            HttpServer r13 = CATServletHost.start(0, "/login", SERVLETS);
            String token = CRYPT.crypt("alice|" + login("alice", "alice-pw"));
            String[] answer = ask(r13, "getappliinfo", token, "ERP", "login");
            assertEquals("0", answer[0]);
            assertEquals("login|alice01", CRYPT.uncrypt(answer[2]));
            // With this repository, an application alice is not authorized for is refused with
            // "Authorization KO".
            assertEquals("Authorization KO", ask(r13, "getappliinfo", token, "PDM", "login")[2]);
            r13.stop(0);
        }
        finally
        {
            System.setProperty("CATInstallPath", ".:stubs");
        }
    }
}
