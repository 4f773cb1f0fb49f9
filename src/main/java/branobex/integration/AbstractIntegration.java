/*
 * Gives IntegrationInterface a base class in which configure accepts any map and does nothing,
 * while each of the six other operations throws an Exception that names itself. A subclass
 * therefore overrides only the operations its target system supports, and callers get a clear
 * failure for the rest.
 */
package branobex.integration;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class AbstractIntegration implements IntegrationInterface {

	@Override
	public void configure(final Map args) throws Exception {
	}

	@Override
	public String ping() throws Exception {
		throw new Exception("ping: not implemented");
	}

	@Override
	public List listRoles() throws Exception {
		throw new Exception("listRoles: not implemented");
	}

	@Override
    public RequestResult addRole(final RoleDefinition def) throws Exception {
		throw new Exception("addRole: not implemented");
	}

	@Override
	public RequestResult deleteRole(final String roleName) throws Exception {
		throw new Exception("deleteRole: not implemented");
	}

	@Override
	public RequestResult provision(final String identity, final ProvisioningPlan plan) throws Exception {
		throw new Exception("provision: not implemented");
	}

	@Override
	public RequestResult getRequestStatus(final String requestID) throws Exception {
		throw new Exception("getRequestStatus: not implemented");
	}

}
