/*
 * Declares what an integration does against a target system: it is configured from a map, pings,
 * lists roles, and makes role and provisioning requests.
 */
package branobex.integration;

import java.util.List;
import java.util.Map;

/**
 * The operations an integration performs against a target system.
 */
public interface IntegrationInterface {

    public void configure(Map args) throws Exception;

    public String ping() throws Exception;

    public List listRoles() throws Exception;

    public RequestResult addRole(RoleDefinition def) throws Exception;

    public RequestResult deleteRole(String roleName) throws Exception;

    public RequestResult provision(String identity, ProvisioningPlan plan) throws Exception;

    /**
     * A RequestResult's status is looked up later by its request ID.
     */
    public RequestResult getRequestStatus(String requestID) throws Exception;
}
