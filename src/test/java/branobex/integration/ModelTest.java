/*
 * Builds each model type, sends its toMap output through JSON render and parse, and rebuilds it
 * from the parsed map. The checks cover named fields, extra keys added with put, and nested
 * account, attribute, permission and object requests with their results. A further test covers
 * RequestResult's status rules, its assimilate merge and the parsing of retryWait from text.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The model travels as JSON maps: each piece comes back the same.
 */
public class ModelTest {

    /**
     * Render then parse, so the rebuilt objects see Lists and Integers as they would from the
     * wire.
     */
    private static Map roundTrip(Map map) throws Exception {
        return (Map) JsonUtil.parse(JsonUtil.render(map));
    }

    @Test
    public void provisioningPlanRoundTrips() throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.setIdentity("thelonious");
        // A key outside the named fields, which must survive alongside them.
        plan.put("source", "test");

        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setApplication("AD");
        req.setNativeIdentity("xyzzy");
        req.setOperation(ProvisioningPlan.OP_ACCOUNT_MODIFY);
        req.put("reason", "audit");
        ProvisioningPlan.AttributeRequest att = new ProvisioningPlan.AttributeRequest();
        att.setName("groups");
        att.setOperation(ProvisioningPlan.OP_ADD);
        // A list value must come back as an equal list.
        att.setValue(Arrays.asList("Hunters", "Gatherers"));
        att.put("comment", "two groups");
        req.add(att);
        ProvisioningPlan.PermissionRequest perm = new ProvisioningPlan.PermissionRequest();
        perm.setTarget("employees");
        perm.setOperation(ProvisioningPlan.OP_REMOVE);
        // Rights go in as one comma-separated string and are read back as a list below.
        perm.setRights("insert,delete");
        // Arguments are status, request id, warnings and errors, as the assimilate check below
        // shows.
        perm.setResult(new RequestResult(RequestResult.STATUS_COMMITTED, "r-3", null, null));
        req.add(perm);
        plan.add(req);

        ProvisioningPlan.ObjectRequest obj = new ProvisioningPlan.ObjectRequest();
        obj.setTargetClass("Group");
        obj.setTargetId("42");
        obj.setTargetName("Dancers");
        obj.setOperation(ProvisioningPlan.OP_SET);
        // The same attribute request is added to the account request and to the object request.
        obj.add(att);
        plan.add(obj);

        Map map = roundTrip(plan.toMap());
        Map integrationData = new HashMap();
        integrationData.put("ticket", "T-1");
        // The integration-data map is added after the round trip; its "ticket" entry must then
        // read as a plain plan attribute.
        map.put(ProvisioningPlan.ATT_PLAN_INTEGRATION_DATA, integrationData);
        ProvisioningPlan back = new ProvisioningPlan(map);

        assertEquals("thelonious", back.getIdentity());
        assertEquals("test", back.get("source"));
        assertEquals("T-1", back.get("ticket"));

        ProvisioningPlan.AccountRequest r = (ProvisioningPlan.AccountRequest) back.getAccountRequests().get(0);
        assertEquals("AD", r.getApplication());
        assertEquals("xyzzy", r.getNativeIdentity());
        // The operation constants read back as "Modify", "Add", "Remove" and "Set".
        assertEquals("Modify", r.getOperation());
        assertEquals("audit", r.get("reason"));
        ProvisioningPlan.AttributeRequest a = (ProvisioningPlan.AttributeRequest) r.getAttributeRequests().get(0);
        assertEquals("groups", a.getName());
        assertEquals("Add", a.getOperation());
        assertEquals(Arrays.asList("Hunters", "Gatherers"), a.getValue());
        assertEquals("two groups", a.get("comment"));
        ProvisioningPlan.PermissionRequest p = (ProvisioningPlan.PermissionRequest) r.getPermissionRequests().get(0);
        assertEquals("employees", p.getTarget());
        assertEquals("Remove", p.getOperation());
        assertEquals(Arrays.asList("insert", "delete"), p.getRightsList());
        assertEquals("r-3", p.getResult().getRequestID());

        ProvisioningPlan.ObjectRequest o = (ProvisioningPlan.ObjectRequest) back.getObjectRequests().get(0);
        assertEquals("Group", o.getTargetClass());
        assertEquals("42", o.getTargetId());
        assertEquals("Dancers", o.getTargetName());
        assertEquals("Set", o.getOperation());
        assertEquals("groups", ((ProvisioningPlan.AttributeRequest) o.getAttributeRequests().get(0)).getName());

        // ["read", "", "write"] drops the empty entry and joins the rest with ", " into "read,
        // write".
        p.setRightsList(Arrays.asList("read", "", "write"));
        assertEquals("read, write", p.getRights());
    }

    @Test
    public void roleDefinitionRoundTripsAndFindsByName() throws Exception {
        RoleDefinition role = new RoleDefinition();
        role.setName("test");
        role.put("extended", "something");
        RoleResource res = new RoleResource();
        res.setName("AD");
        res.setInstance("east");
        RoleEntitlement ent = new RoleEntitlement();
        ent.setName("groups");
        ent.add("Hunters");
        ent.add("Gatherers");
        // The permission flag must come back through the map.
        ent.setPermission(true);
        res.add(ent);
        role.add(res);

        RoleDefinition back = new RoleDefinition(roundTrip(role.toMap()));

        assertEquals("test", back.getName());
        assertEquals("something", back.getString("extended"));
        // Resources are found by name; an unknown name such as LDAP, or an unknown entitlement,
        // gives null.
        RoleResource r = back.getResource("AD");
        assertEquals("east", r.getInstance());
        assertEquals(Arrays.asList("Hunters", "Gatherers"), r.get("groups").getValues());
        assertTrue(r.get("groups").isPermission());
        assertNull(back.getResource("LDAP"));
        assertNull(r.get("roles"));
    }

    @Test
    public void requestResultStatusRules() throws Exception {
        RequestResult result = new RequestResult();
        result.setStatus(RequestResult.STATUS_SUCCESS);
        // An error makes the result a failure even though its status says success.
        result.addError("broken");
        assertTrue(result.isFailure());
        assertFalse(result.isSuccess());

        RequestResult retry = new RequestResult();
        retry.setStatus(RequestResult.STATUS_RETRY);
        // Retry counts as complete and as failure, never as success.
        assertTrue(retry.isComplete());
        assertTrue(retry.isFailure());
        assertFalse(retry.isSuccess());

        RequestResult src = new RequestResult(RequestResult.STATUS_WARNING, "r-1",
                Arrays.asList("slow"), Arrays.asList("late"));
        src.setRetryWait(7);
        RequestResult into = new RequestResult();
        into.addWarning("first");
        // into keeps its "first" warning, then "slow" is appended after it, "late" is copied as an
        // error, and the request id and retryWait 7 are taken over.
        into.assimilate(src);
        // the status is taken, then the errors taken after it make it a failure
        assertEquals(RequestResult.STATUS_FAILURE, into.getStatus());
        assertEquals("r-1", into.getRequestID());
        assertEquals(Arrays.asList("first", "slow"), into.getWarnings());
        assertEquals(Arrays.asList("late"), into.getErrors());
        assertEquals(7, into.getRetryWait());

        // warnings and errors added as maps are taken too
        Map detail = new HashMap();
        detail.put("code", "E1");
        RequestResult detailed = new RequestResult();
        // Maps given as warnings and errors are appended as they are, after the earlier strings.
        detailed.addWarnings(detail);
        detailed.addErrors(detail);
        into.assimilate(detailed);
        assertEquals(Arrays.asList("first", "slow", detail), into.getWarnings());
        assertEquals(Arrays.asList("late", detail), into.getErrors());

        Map map = new HashMap();
        map.put("status", "retry");
        // retryWait given as the string "5.0" reads back as the int 5.
        map.put("retryWait", "5.0");
        assertEquals(5, new RequestResult(map).getRetryWait());
    }

    @Test
    public void listAndObjectResultsRoundTrip() throws Exception {
        // The count is given apart from the list and must come back as 2.
        ListResult list = new ListResult(Arrays.asList("a", "b"), 2);
        list.setRetryWait(3);
        ListResult listBack = new ListResult(roundTrip(list.toMap()));
        assertEquals(2, listBack.getCount());
        assertEquals(Arrays.asList("a", "b"), listBack.getObjects());
        assertEquals(3, listBack.getRetryWait());
        // With no status set, the rebuilt result still counts as success.
        assertTrue(listBack.isSuccess());

        Map payload = new HashMap();
        // JSON whole numbers parse to Integer, so the payload with 9 compares equal after the
        // round trip.
        payload.put("id", 9);
        // A status of "committed" counts as success below.
        ObjectResult obj = new ObjectResult(payload, "committed", "r-2", null, null);
        ObjectResult objBack = new ObjectResult();
        // fromMap fills an empty ObjectResult instead of a constructor taking the map.
        objBack.fromMap(roundTrip(obj.toMap()));
        assertEquals(payload, objBack.getObject());
        assertEquals("r-2", objBack.getRequestID());
        assertTrue(objBack.isSuccess());
    }
}
