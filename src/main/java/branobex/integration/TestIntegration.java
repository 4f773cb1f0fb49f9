/*
 * Test implementation of IntegrationInterface that keeps only a list of role names in memory and
 * prints each accepted role or plan as JSON to standard output. A name or identity starting with
 * "X" gets a simulated error, and a null one gets a "Missing" error. In every method shown, a null
 * RequestResult means the call succeeded.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestIntegration implements IntegrationInterface {

    ////////////////////////////////////////////////////////////////////////
    //
    // Member Variables
    //
    ////////////////////////////////////////////////////////////////////////

    List roles;

    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    public TestIntegration() {
        // The list stays null until the first successful addRole, so listRoles returns null before
        // then.
        roles = null;
    }

    public static void println(Object o) {
        System.out.println(o);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Integration
    //
    ////////////////////////////////////////////////////////////////////////

    public void configure(Map args) throws Exception {
        // no-op
    }


    public String ping() throws Exception {
        return "Good morning starshine, the earth says hello!";
    }

    /**
     * List all unique names of roles that have been added.
     */
    public List listRoles() throws Exception {
        return roles;
    }

    /**
     * Define a role.
     */
    public RequestResult addRole(RoleDefinition def) throws Exception {
        RequestResult result = null;

        // def itself must be non-null; only its name is checked.
        String name = def.getName();
        if (name == null) {
            result = new RequestResult();
            result.addError("Missing role name");
        }
        else if (name.startsWith("X")) {
            result = new RequestResult();
            result.addError("Simulated role definition error");
        }
        else {
            if (roles == null)
                roles = new ArrayList();
            // A repeated name is recorded once, but the role is still printed again.
            if (!roles.contains(name))
                roles.add(name);
            // The JSON is produced only for printing; the definition itself is not stored.
            Map map = def.toMap();
            String json = JsonUtil.render(map);
            println("TestIntegration.addRole:");
            println(json);
        }
        return result;
    }
    
    /**
     * Delete a role.
     */
    public RequestResult deleteRole(String name) throws Exception {
        RequestResult result = null;

        if (name == null) {
            result = new RequestResult();
            result.addError("Missing role name");
        }
        else if (name.startsWith("X")) {
            result = new RequestResult();
            result.addError("Simulated role definition error");
        }
        else {
            // Matching uses equals, and removing a name takes out its only entry.
            if (roles != null && roles.contains(name))
                roles.remove(name);
            else {
                // Unknown names, and any delete before the first add, get "Role does not exist".
                result = new RequestResult();
                result.addError("Role does not exist");
            }
        }
        return result;
    }

    /**
     * Perform a provisioning operation.
     */
    public RequestResult provision(String identity, ProvisioningPlan plan) 
        throws Exception {

        RequestResult result = null;

        if (identity == null) {
            result = new RequestResult();
            result.addError("Missing identity");
        }
        else if (identity.startsWith("X")) {
            result = new RequestResult();
            result.addError("Simulated provisioning error");
        }
        else {
            // The plan is printed but not stored, so nothing of it can be queried later.
            Map map = plan.toMap();
            String json = JsonUtil.render(map);
            println("TestIntegration.provision:");
            println(json);
        }
        return result;
    }


    public RequestResult getRequestStatus(String requestID) throws Exception {
        // Always throws, whatever the ID.
        throw new Exception("getRequestStatus: not implemented");
    }


}
