package branobex.integration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves an IntegrationInterface over REST, the resources that
 * RemoteIntegration calls:
 *
 *   GET ping, GET roles, GET request/{id},
 *   POST role/{name}, DELETE role/{name}, POST provision/{identity}
 *
 * Init parameters:
 *
 *   integration       class of the IntegrationInterface, configured
 *                     with all of the init parameters
 *   authenticator     optional class of the Authenticator
 *   noAuthentication  true to let requests in without credentials
 */
public class IntegrationServlet extends RestServlet {

    private static final String SERVLET_PARAM_INTEGRATION = "integration";
    private static final String SERVLET_PARAM_AUTHENTICATOR = "authenticator";

    /**
     * The resources whose answer is a RequestResult, as "METHOD resource".
     */
    private static final List REQUESTS = Arrays.asList(
        "GET request", "POST role", "DELETE role", "POST provision");

    private IntegrationInterface _integration;

    private Authenticator _authenticator;

    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        try {
            Map args = new HashMap();
            Enumeration names = config.getInitParameterNames();
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                args.put(name, config.getInitParameter(name));
            }
            String integration = config.getInitParameter(SERVLET_PARAM_INTEGRATION);
            _integration = (IntegrationInterface)Class.forName(integration).newInstance();
            _integration.configure(args);

            String authenticator = config.getInitParameter(SERVLET_PARAM_AUTHENTICATOR);
            if (authenticator != null)
                _authenticator = (Authenticator)Class.forName(authenticator).newInstance();
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }

    protected boolean performAuthentication(String user, String password)
        throws Exception {
        return (_authenticator != null && _authenticator.authenticate(user, password));
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res,
                      List path) throws Exception {
        String resource = getPath(path, 0);
        if ("ping".equals(resource))
            sendResult(res, JsonUtil.render(_integration.ping()));
        else if ("roles".equals(resource))
            sendResult(res, JsonUtil.render(_integration.listRoles()));
        else
            doRequest("GET", req, res, path);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res,
                       List path) throws Exception {
        doRequest("POST", req, res, path);
    }

    public void doDelete(HttpServletRequest req, HttpServletResponse res,
                         List path) throws Exception {
        doRequest("DELETE", req, res, path);
    }

    /**
     * Answer a resource whose result is a RequestResult.  Where the
     * integration throws, the answer is a list holding the exception's
     * text, which RemoteIntegration reads as the request's errors.
     */
    private void doRequest(String method, HttpServletRequest req,
                           HttpServletResponse res, List path) throws Exception {

        String call = method + " " + getPath(path, 0);
        String name = getPath(path, 1);
        if (!REQUESTS.contains(call)) {
            sendResourceNotFound(res, "Unknown resource: " + call);
            return;
        }

        Map body = "POST".equals(method) ? (Map)JsonUtil.parse(getPost(req)) : null;
        RoleDefinition role = "POST role".equals(call) ? new RoleDefinition(body) : null;
        ProvisioningPlan plan = "POST provision".equals(call) ? new ProvisioningPlan(body) : null;

        Object value;
        try {
            RequestResult result;
            if (role != null)
                result = _integration.addRole(role);
            else if (plan != null)
                result = _integration.provision(name, plan);
            else if ("DELETE role".equals(call))
                result = _integration.deleteRole(name);
            else
                result = _integration.getRequestStatus(name);
            value = (result != null) ? result.toMap() : null;
        }
        catch (Exception e) {
            value = Collections.singletonList(e.toString());
        }
        sendResult(res, JsonUtil.render(value));
    }
}
