package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the IntegrationInterface that translates
 * the interface methods into RESTful operations.
 *
 *
 * The arguments for this class would be the following
 *
 *   <url>              Base URL to connect to, http://example.com
 *   <username>         Optional user name
 *   <password>         Optional password
 *   <timeoutInSeconds> Optional timeout
 *
 *
 */
public class RemoteIntegration implements IntegrationInterface {

    private static Log log = LogFactory.getLog(RemoteIntegration.class);

    /**
     * Created here but unusable until configure() supplies a base URL; every interface call goes
     * through it.
     */
    RestClient _client;
    /**
     * Holds the same Map object that is handed to the RestClient, not a copy.
     */
    protected Map _intConfigArgs;

    //////////////////////////////////////////////////////////////
    //
    // Object Methods
    //
    //////////////////////////////////////////////////////////////

    public RemoteIntegration() 
    {
        _client = new RestClient();
    }
    
    //////////////////////////////////////////////////////////////
    //
    // IntegrationInterface Implementation
    //
    //////////////////////////////////////////////////////////////

    /**
     * Configure the integration instance. The arguments are kept
     * and passed on to the RestClient.
     */
    public void configure(Map args)
        throws Exception
    {
        _intConfigArgs = args;
        // Throws if args is null or has no "url" entry. _intConfigArgs is assigned first, so it
        // keeps the arguments even when this fails.
        _client.configure(args);
    }
    
    /**
     * Return a reference to the RestClient, needed for 
     * some test cases that exercise REST methods not 
     * available via the interface.
     */
    public RestClient getRestClient()
    {
        return _client;
    }
    
    /**
     * Return a RequestResult for a REST response that was a List or Map.
     * @param response The response
     * @return The result
     * @throws Exception Exception thrown if a non-null response is not a List or Map
     */
    private RequestResult getRequestResult(Object response)
        throws Exception
    {
        // A null response yields a null result, which callers such as printResult treat as
        // success.
        RequestResult result = null;

        // A bare list is read as error messages and always marks the request as failed.
        if ( response instanceof List) {
            // List of errors
            List errors = (List) response;
            result = new RequestResult();
            result.setStatus(RequestResult.STATUS_FAILURE);
            result.setErrors(errors);
        } else
        if ( response instanceof Map ) {
            // Map is a RequestResult map
            result = new RequestResult((Map) response);
        } else
        if (response != null ) {
            // Any other non-null value, such as a string or number, is rejected rather than
            // converted.
            throw new Exception("Invalid result: " + response);
        }
        return result;
    }

    /**
     * Send a ping request to the remote host and return the response
     * as a string, or null if there was no response.
     * @throws Exception Exception thrown for configuration or connection errors.
     */
    public String ping()
        throws Exception 
    {
        String result = null;

        // The parsed body is stringified, not the raw response text.
        Object response = _client.get("ping");
        if ( response != null )
            result = response.toString();

        return result;
    }

    /**
     * Get a list of Role names.
     * @throws Exception Exception thrown returned from remote host
     */
    public List listRoles()
        throws Exception 
    {
        List result = null;

        Object response = _client.get("roles");
        // A null response passes through as null; anything that is not a List fails.
        if ( response instanceof List ) {
            result = (List) response;
        } else
        if ( response != null ) {
            throw new Exception("Invalid role name list");
        }
        return result;
    }

   /**
     * Add a Role to the external system.
     * @param def Role definition object
     * @return Result of the request
     * @throws Exception Exception thrown returned from remote host
     */
    public RequestResult addRole(RoleDefinition def)
        throws Exception 
    {
        if ( def == null ) throw new Exception("Missing role definition");
        // The role name becomes the path segment, e.g. "role/test"; the full definition goes in
        // the body.
        Object response = _client.post("role", def.getName(), def.toMap());
        return getRequestResult(response);
    }

    /**
     * Delete a Role from the external system.
     * @param roleName Name of the role
     * @return Result of the request
     * @throws Exception Exception thrown returned from remote host
     */
    public RequestResult deleteRole(String roleName)
        throws Exception 
    {
        if ( roleName == null ) throw new Exception("Missing role name");
        // This reaches the server as a GET, e.g. "role/test?method=delete".
        Object response = _client.delete("role", roleName);
        return getRequestResult(response);
    }

    /**
     * Provision an identity. Identity names in the provisioning
     * plan and request parameter are usually the same.
     * If both are specified and different, we use the one 
     * passed as a parameter.
     * @param identity Name of the identity
     * @param plan Provisioning plan
     * @return Result of the request
     * @throws Exception Exception thrown returned from remote host
     */
    public RequestResult provision(String identity, ProvisioningPlan plan)
        throws Exception 
    {
        RequestResult result = null;
        Object response = null;

        // Checked first because the plan may have to supply the identity.
        if ( plan == null ) throw new Exception("Missing provisioning plan");

        // the plan and identity argument are sometimes not consistent
        if ( identity == null ) {
            // take the identity from the plan
            identity = plan.getIdentity();
            if ( identity == null ) {
                throw new Exception("Missing identity");
            }
        } else {
            // identity was specified, make sure the plan matches
            if ( plan.getIdentity() == null ) {
                // Fills in the caller's plan object, so the plan is changed by this call.
                plan.setIdentity(identity);
            }
            else 
            if ( identity.equals(plan.getIdentity()) ) {
                // nothing to do
            }
            else {
                // On a mismatch the plan is left as is. The argument names the URL path while the
                // plan body keeps its own identity.
                log.warn("Inconsistent identity name");
            }
        }

        try {
            // Only a ConnectionProblemException, raised for any non-200 status, becomes a retry.
            // Other exceptions, such as parse errors, propagate.
            response = _client.post("provision", identity, plan.toMap());
        }
        catch (RestClient.ConnectionProblemException cpe) {
            String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " +cpe.getMessage();
            log.warn(message);
            List warnings = new ArrayList();
            warnings.add(message);
            result = new RequestResult();
            // Retry counts as both complete and failed; isRetry() tells it apart from a plain
            // failure.
            result.setStatus(RequestResult.STATUS_RETRY);
            result.setWarnings(warnings);
            return result;
        }
        return getRequestResult(response);
    }

    /**
     * Poll for the status of a previous request.
     * @param requestID The request ID returned by the previous request.
     * @return Result of the request
     * @throws Exception Exception thrown returned from remote host
     */
    public RequestResult getRequestStatus(String requestID)
        throws Exception 
    {
        if ( requestID == null ) throw new Exception("Missing request ID");
        Object response = _client.get("request", requestID);
        return getRequestResult(response);
    }

    //////////////////////////////////////////////////////////////
    //
    // Testing Support
    //
    //////////////////////////////////////////////////////////////

    public static void main(String[] args) 
    {
        try {
            RemoteIntegration rmi = new RemoteIntegration();
            rmi.unittest();
        }
        catch (Throwable t) {
            // Printed rather than rethrown, so a failing run still ends normally.
            System.out.println(t);
        }
    }

    /*
     * For some really low level connection testing.
     */
    public void connecttest(String[] args)
        throws Exception
    {
        String url = "http://localhost:8080/identityiq";
        // The first argument, if any, replaces the default URL.
        if ( args.length > 0 ) url = args[0];

        HttpClient client = new ApacheHttpClient();
        // Plain HTTP on port 0, with no credentials, timeout or extra arguments.
        client.setup(false, 0, null, null, null, null);
        int status = client.get(url);
        String body = client.getBody();
        println("Response: " + status);
        println(body);
    }

    //
    // A variety of unit tests mostly for the 
    // JsonUtil and RestClient classes. 
    //

    public void unittest()
        throws Exception
    {
        // Needs a live server at this URL. The first exception ends the whole run, so later steps
        // are skipped.
        String url = "http://localhost:8080/identityiq/integrationtest";

        Map args = new HashMap();
        args.put("url", url);

        configure(args);

        println("*** ping");
        String response = ping();
        println("Ping: " + response);

        println("*** listRoles");
        List roles = listRoles();
        printList("Roles:", roles);

        RoleDefinition role = new RoleDefinition();
        role.setName("test");
        role.put("extended","something");

        RoleResource res = new RoleResource();
        role.add(res);
        res.setName("AD");

        RoleEntitlement ent = new RoleEntitlement();
        res.add(ent);
        ent.setName("groups");
        ent.add("Hunters");
        ent.add("Gatherers");

        ent = new RoleEntitlement();
        res.add(ent);
        ent.setName("roles");
        ent.add("Othello");
        ent.add("Ishtar");

        println("*** addRole");
        RequestResult result = addRole(role);
        printResult("Result:", result);

        println("*** listRoles");
        roles = listRoles();
        printList("Roles:", roles);

        println("*** deleteRole");
        result = deleteRole("test");
        printResult("Result:", result);

        println("*** listRoles");
        roles = listRoles();
        printList("Roles:", roles);

        println("*** provision");

        ProvisioningPlan plan = new ProvisioningPlan();
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        plan.add(req);
        req.setApplication("AD");
        req.setNativeIdentity("xyzzy");

        ProvisioningPlan.AttributeRequest att = new ProvisioningPlan.AttributeRequest();
        att.setName("groups");
        att.setOperation("Set");
        att.setValue("Dancers");
        req.add(att);

        att = new ProvisioningPlan.AttributeRequest();
        att.setName("roles");
        att.setOperation("Add");
        att.setValue("Rear Window");
        req.add(att);

        ProvisioningPlan.PermissionRequest perm = new ProvisioningPlan.PermissionRequest();
        perm.setTarget("employees");
        perm.setOperation("Remove");
        perm.setRights("insert,delete");
        req.add(perm);

        // The plan has no identity, so provision() copies "thelonious" into it.
        result = provision("thelonious", plan);
        printResult("Result:", result);
    }

    public static void println(Object o)
    {
        System.out.println(o);
    }

    public static void printList(String prefix, List list)
    {
        println(prefix);
        // A null list prints only the prefix.
        if ( list != null ) {
            for ( int i = 0 ; i < list.size() ; i++ ) {
                println("  " + list.get(i));
            }
        }
    }

    public static void printResult(String prefix, RequestResult result)
    {
        if ( null == result ) {
            println(prefix + " success (null result)");
        } else {
            println(prefix + " " + result.toMap());
        }
    }


}
