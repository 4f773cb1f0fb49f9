/*
 * One plain-http back end serves all tests of the class and is stopped after them.
 * RemoteIntegration is driven through each IntegrationServlet resource, including failed results,
 * exceptions and a path that answers 404. The tests also cover the raw RestClient, and getPost
 * called directly with a request built as a dynamic proxy. ApacheHttpClient checks the login guard
 * in front of /integration, BranoBexHttpClient redirects and non-ASCII posts, and connecttest's
 * printed output is captured from System.out.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RemoteIntegration and the HTTP clients against the back end's servlets.
 */
public class IntegrationServletTest {

    private static BackEnd backEnd;

    @BeforeClass
    public static void start() throws Exception {
        backEnd = new BackEnd(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        backEnd.stop();
    }

    /**
     * A role carrying only its name.
     */
    private static RoleDefinition role(String name) {
        RoleDefinition role = new RoleDefinition();
        role.setName(name);
        return role;
    }

    /**
     * A plan with one account request for application "AD".
     */
    private static ProvisioningPlan plan() {
        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setApplication("AD");
        plan.add(req);
        return plan;
    }

    @Test
    public void remoteIntegrationServesTheJobs() throws Exception {
        RemoteIntegration remote = backEnd.remote("/integrationtest");

        assertEquals("Good morning starshine, the earth says hello!", remote.ping());
        // doRequest renders a null RequestResult as JSON null, and RemoteIntegration returns null
        // for it.
        assertNull(remote.addRole(role("alpha")));
        assertTrue(remote.listRoles().contains("alpha"));
        assertNull(remote.deleteRole("alpha"));
        assertFalse(remote.listRoles().contains("alpha"));
        assertNull(remote.provision("thelonious", plan()));
    }

    @Test
    public void failuresComeBackAsFailedResults() throws Exception {
        RemoteIntegration remote = backEnd.remote("/integrationtest");

        // Created then deleted, so the next delete fails with a role that no longer exists.
        remote.addRole(role("beta"));
        remote.deleteRole("beta");
        RequestResult result = remote.deleteRole("beta");
        assertTrue(result.isFailure());
        assertEquals(Arrays.asList("Role does not exist"), result.getErrors());

        // Names with a leading X are expected to fail with the simulated errors below.
        result = remote.addRole(role("Xbeta"));
        assertTrue(result.isFailure());
        assertEquals(Arrays.asList("Simulated role definition error"), result.getErrors());

        result = remote.provision("Xavier", plan());
        assertTrue(result.isFailure());
        assertEquals(Arrays.asList("Simulated provisioning error"), result.getErrors());

        // the integration throws: its text comes back as the error
        result = remote.getRequestStatus("42");
        assertEquals(RequestResult.STATUS_FAILURE, result.getStatus());
        // doRequest sends a one-element list holding e.toString(), which includes the exception
        // class, so only containment is checked.
        assertTrue(result.getErrors().get(0).toString().contains("getRequestStatus: not implemented"));

        // an answer other than 200 is retried
        result = backEnd.remote("/nowhere").provision("thelonious", plan());
        // A 404 must come back as a retry result whose first warning holds the status.
        assertTrue(result.isRetry());
        assertTrue(result.getWarnings().get(0).toString().contains("404"));
    }

    @Test
    public void restClientRawAndRefusedMethods() throws Exception {
        RestClient client = backEnd.remote("/integrationtest").getRestClient();

        // The raw answer is JSON text, so the string keeps its quotes; trim drops trailing
        // whitespace.
        assertEquals("\"Good morning starshine, the earth says hello!\"",
                client.getRaw("ping", null, null, null).trim());
        try {
            // IntegrationServlet handles GET, POST and DELETE; a PUT is expected back as
            // ConnectionProblemException with status 405.
            client.put(backEnd.url("/integrationtest/role/gamma"), "{}");
            fail("PUT was taken");
        } catch (RestClient.ConnectionProblemException e) {
            assertEquals(405, e.getStatus());
        }
    }

    @Test
    public void postBodyKeepsItsLineBreaks() throws Exception {
        String body = "{\"name\":\n\"a\"}\r\n";
        // Only getContentLength and getReader answer; every other method returns null. The body is
        // ASCII, so length() equals its byte count.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) ->
                    "getContentLength".equals(method.getName()) ? body.length()
                    : "getReader".equals(method.getName()) ? new BufferedReader(new StringReader(body)) : null);
        // Both the bare "\n" and the closing "\r\n" must come back unchanged.
        assertEquals(body, new IntegrationServlet().getPost(req));
    }

    @Test
    public void loginGuardsTheIntegration() throws Exception {
        ApacheHttpClient http = new ApacheHttpClient();
        http.setup(false, 0, null, null, null, null);
        // Without credentials the answer is 401 with a Basic challenge.
        assertEquals(401, http.get(backEnd.url("/integration/ping")));
        assertEquals("Basic realm=\"IdentityIQ\"", http.getResponseHeaders().get("WWW-Authenticate"));

        // Credentials can come as authnUsername and authnPassword query parameters, and the user
        // Xbob is refused.
        assertEquals(200, http.get(backEnd.url("/integration/ping?authnUsername=bob&authnPassword=pw")));
        assertEquals(401, http.get(backEnd.url("/integration/ping?authnUsername=Xbob&authnPassword=pw")));

        // RemoteIntegration gets its credentials from the username and password pairs.
        RemoteIntegration remote = backEnd.remote("/integration", "username", "alice", "password", "pw");
        assertEquals("Good morning starshine, the earth says hello!", remote.ping());
    }

    @Test
    public void branoBexHttpClientFollowsRedirectsAndPosts() throws Exception {
        BranoBexHttpClient http = new BranoBexHttpClient();

        // The context root, which the client is expected to follow through to the page with the
        // heading.
        assertEquals(200, http.get(backEnd.url("")));
        assertTrue(http.getBody().contains("<h1>Back end</h1>"));

        // the Content-Length counts the bytes of a name beyond ASCII
        assertEquals(200, http.post(backEnd.url("/integrationtest/role/delta"),
                JsonUtil.render(role("dëlta").toMap())));
        assertEquals(200, http.get(backEnd.url("/integrationtest/roles")));
        // JSON arrays parse to a List, so the non-ASCII name must come back unchanged among the
        // roles.
        assertTrue(((List) JsonUtil.parse(http.getBody())).contains("dëlta"));
    }

    @Test
    public void connectTestFetchesThePage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // connecttest prints to System.out, so output goes to an autoflushing buffer, and the
        // finally block puts the real stream back even on failure.
        System.setOut(new PrintStream(printed, true));
        try {
            new RemoteIntegration().connecttest(new String[] {backEnd.url("")});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Response: 200"));
        assertTrue(printed.toString().contains("<h1>Back end</h1>"));
    }
}
