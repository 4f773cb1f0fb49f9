package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A provisioning plan contains all of the necessary detail to perform
 * provisioning or other non-local aggregation actions against a target system.
 * <p>
 * The plan can be converted to and from a Map for transport.
 * 
 */

public class ProvisioningPlan  {

        ////////////////////////////////////////////////////////////////////////
        //
        // Fields
        //
        ////////////////////////////////////////////////////////////////////////
     
        /**
         * Logger
         */
        private static final Log log = LogFactory.getLog(ProvisioningPlan.class);


        ////////////////////////////////////////////////////////////////////////
        //
        // Constants
        //
        ////////////////////////////////////////////////////////////////////////

        /**
         * Name of the Identity Manager application that should be used
         * internally to represent requests against this system.
         */
        public static final String APP_IDM = "IdentityManager";
    
        /**
         * Name of the attribute used to represent role assignments.
         */
        public static final String ATT_IDM_ROLES = "roles";
    
        /**
         * Name of the attribute used to submit and return a password.
         */
        public static final String ATT_PASSWORD = "password";
    
        /**
         * Name of the attribute used to submit a current password.
         */
        public static final String ATT_CURRENT_PASSWORD = "currentPassword";
    
        /**
         * Name of the attribute used to inform the target system of the
         * password expiration mode.
         */
        public static final String ATT_PRE_EXPIRE = "preExpire";
    
        /**
         * Name of an argument in an AccountRequest that contains the name of
         * the attribute on the identity that holds the account name or ID.
         */
        public static final String ARG_IDENTITY_ATTRIBUTE = "identityAttribute";

        /**
         * The name of the name/value pair that holds the name of the identity
         * being provisioned. Note that this can be set to null if this plan has
         * an "owning" identity that can be discovered another way.
         */
        public static final String ATT_PLAN_IDENTITY = "identity";

        /**
         * The name of the name/value pair that holds the list of account
         * request maps.
         */
        public static final String ATT_PLAN_ACCOUNTS = "accounts";

        /**
         * The name of the name/value pair that holds object request maps.
         */
        public static final String ATT_PLAN_OBJECTS = "objects";

        /**
         * The name of the name/value pair that holds any additional arguments.
         */
        public static final String ATT_PLAN_ARGUMENTS = "args";

        /**
         * The name of the name/value pair that holds any additional arguments.
         * This is a synonym for ATT_PLAN_ARGUMENTS.
         */
        public static final String ATT_PLAN_INTEGRATION_DATA = "integrationData";

        /**
         * The name of the name/value pair that holds the operation to be
         * performed on the account or attribute.
         */
        public static final String ATT_OP = "op";

        /**
         * The name of the name/value pair that indicates which application
         * on which the account request is being made.
         */
        public static final String ATT_ACCOUNT_APPLICATION = "application";

        /**
         * The name of the name/value pair that holds the instance name if
         * the application is instance enabled.
         */
        public static final String ATT_ACCOUNT_INSTANCE = "instance";

        /**
         * The name of the name/value pair that holds the native identity
         * of the account.
         */
        public static final String ATT_ACCOUNT_IDENTITY = "nativeIdentity";

        /**
         * The name of the name/value pair that holds the name of the
         * ObjectAttributes that describe the account atributes.
         */
        public static final String ATT_ACCOUNT_ATTRIBUTES = "attributes";

        /**
         * The name of the name/value pair that holds the permission
         * requests of the account.
         */
        public static final String ATT_ACCOUNT_PERMISSIONS = "permissions";

        /**
         * The name of the name/value pair that holds the name of the
         * ObjectAttributes that describe any account additional properties.
         */
        public static final String ATT_ACCOUNT_ARGUMENTS = "args";

        /**
         * The name of the name/value pair that indicates the class of 
         * object to be operated upon.
         */
        public static final String ATT_OBJECT_CLASS = "targetClass";
    
        /**
         * The name of the name/value pair that holds the unique ID
         * of the object to be operated upon.
         */
        public static final String ATT_OBJECT_ID = "targetId";
    
        /**
         * The name of the name/value pair that holds the name
         * of the of the object to be operated upon.
         */
        public static final String ATT_OBJECT_NAME = "targetName";
    
        /**
         * The name of the name/value pair that holds the attribute
         * requests of the object.
         */
        public static final String ATT_OBJECT_ATTRIBUTES = "attributes";
    
        /**
         * The name of the name/value pair that holds the attribute name.
         */
        public static final String ATT_ATTRIBUTE_NAME = "name";

        /**
         * The name of the name/value pair that holds the attribute value.
         */
        public static final String ATT_ATTRIBUTE_VALUE = "value";

        /**
         * The name of the name/value pair that holds the permission target.
         */
        public static final String ATT_PERMISSION_TARGET = "target";

        /**
         * The name of the name/value pair that holds the permission rights.
         */
        public static final String ATT_PERMISSION_RIGHTS = "rights";

        /**
         * The name of the name/value pair that holds the request arguments.
         */
        public static final String ATT_REQUEST_ARGUMENTS = "args";

        /**
         * The name of the name/value pair that holds the request result.
         */
        public static final String ATT_REQUEST_RESULT = "result";

        /**
         * Account operations. Create an account.
         */
        public static final String OP_ACCOUNT_CREATE = "Create";
    
        /** 
         * Modify an account.
         */
        public static final String OP_ACCOUNT_MODIFY = "Modify";

        /** 
         * Delete an account.
         */
        public static final String OP_ACCOUNT_DELETE = "Delete";
    
        /** 
         * Disable an account.
         */
        public static final String OP_ACCOUNT_DISABLE = "Disable";
    
        /** 
         * Enable an account.
         */
        public static final String OP_ACCOUNT_ENABLE = "Enable";
    
        /** 
         * Lock an account.
         */
        public static final String OP_ACCOUNT_LOCK = "Lock";
    
        /** 
         * Unlock an account.
         */
        public static final String OP_ACCOUNT_UNLOCK = "Unlock";
    
        /**
         * Attribute operations. Set an attribute, entitlement, or permission.
         */
        public static final String OP_SET = "Set";

        /**
         * Add an attribute, entitlement, or permission.
         */
        public static final String OP_ADD = "Add";

        /**
         * Remove an attribute, entitlement, or permission.
         */
        public static final String OP_REMOVE = "Remove";

        //////////////////////////////////////////////////////////////////////
        //
        // Fields
        //
        //////////////////////////////////////////////////////////////////////

        /**
         * The name or ID of the identity for whom we're making the request(s).
         */
        String _identity;

        /**
         * The list of AccountRequest within the plan.
         */
        List _accounts;

        /**
         * The list of ObjectRequest within the plan.
         */
        List _objectRequests;
    
        /**
         * Generic arguments that may be used by the target system.
         */
        Map _arguments;

        //////////////////////////////////////////////////////////////////////
        //
        // Constructor(s)
        //
        //////////////////////////////////////////////////////////////////////

        public ProvisioningPlan() {
        }

        /**
         * The map must not be null; fromMap reads from it without a check.
         */
        public ProvisioningPlan(Map map) {
            fromMap(map);
        }

        //////////////////////////////////////////////////////////////////////
        //
        // Accessors
        //
        //////////////////////////////////////////////////////////////////////

        /**
         * Return the identity name or ID for whom we're provisioning.
         * This may be null if the plan has an "owner" for the name/value map.
         */
        public String getIdentity() {
            return _identity;
        }
    
        public void setIdentity(String s) {
            _identity = s;
        }
    
        /**
         * Return the list of AccountRequests.
         */
        public List getAccountRequests() {
            return _accounts;
        }

        public void setAccountRequests(List reqs) {
            _accounts = reqs;
        }

        /**
         * Add an account request to the plan.
         */
        public void add(AccountRequest req) {

            // Null requests are ignored, and the list is created only on first use.
            if (req != null) {
                if (_accounts == null)
                    _accounts = new ArrayList();
                _accounts.add(req);
            }
        }

        public List getObjectRequests() {
            return _objectRequests;
        }

        public void setObjectRequests(List reqs) {
            _objectRequests = reqs;
        }

        /**
         * A null request is appended as it is, unlike add(AccountRequest).
         */
        public void add(ObjectRequest req) {
            if ( _objectRequests == null ) {
                _objectRequests = new ArrayList();
            }
            _objectRequests.add(req);
        }

        /**
         * Return the Map of arguments.
         */
        public Map getArguments() {
            return _arguments;
        }

        public void setArguments(Map data) {
            _arguments = data;
        }

        /**
         * Integration data and arguments are the same map under two names.
         */
        public Map getIntegrationData() {
            return getArguments();
        }

        public void setIntegrationData(Map data) {
            setArguments(data);
        }

        /**
         * Import a map of arguments.
         */
        public void add(Map map) {
            // Entries are copied in, so later changes to the given map do not reach the plan. On a
            // duplicate key, the incoming value replaces the old one.
            if (map != null) {

                if (_arguments == null) 
                    _arguments = new HashMap();
                _arguments.putAll(map);
            }
        }

        /**
         * Add a name/value pair to the arguments.
         */
        public void put(String name, Object value) {
            // A null name is ignored; a null value is stored.
            if (name != null) {
                if (_arguments == null)
                    _arguments = new HashMap();
                _arguments.put(name, value);
            }
        }

        public Object get(String name) {
            return (_arguments != null) ? _arguments.get(name) : null;
        }

        /**
         * Convert to a map.
         */
        public Map toMap() {

            // Null fields are left out, so fromMap restores them as null rather than as empty
            // collections.
            Map map = new HashMap();
            if (_identity != null)
                map.put(ATT_PLAN_IDENTITY, _identity);
    
            if (_accounts != null) {
                List list = new ArrayList();
                for (int i = 0 ; i < _accounts.size() ; i++) {
                    // Every element must be an AccountRequest; a null element causes a
                    // NullPointerException.
                    AccountRequest req = (AccountRequest)_accounts.get(i);
                    Map rmap = req.toMap();
                    // AccountRequest.toMap always returns a map, so nothing is dropped here.
                    if (rmap != null)
                        list.add(rmap);
                }
                map.put(ATT_PLAN_ACCOUNTS, list);
            }
            if (_objectRequests != null) {
                List list = new ArrayList();
                for ( int i = 0 ; i < _objectRequests.size() ; i++ ) {
                    // Every element must be an ObjectRequest; a null element causes a
                    // NullPointerException.
                    ObjectRequest req = (ObjectRequest)_objectRequests.get(i);
                    Map rmap = req.toMap();
                    if (rmap != null) 
                        list.add(rmap);
                }
                map.put(ATT_PLAN_OBJECTS, list);
            }
            if (_arguments != null)
                map.put(ATT_PLAN_ARGUMENTS, new HashMap(_arguments));

            return map;
        }

        /**
         * Convert from a map.
         */
        public void fromMap(Map map) {
    
            Object o = map.get(ATT_PLAN_IDENTITY);
            // Any value is turned into a string; for example, Integer 7 becomes "7".
            _identity = (o != null) ? o.toString() : null;

            // All collections are cleared first, because the add methods append. Without this, a
            // second fromMap call would duplicate requests.
            _accounts = null;
            _objectRequests = null;
            _arguments = null;

            o = map.get(ATT_PLAN_ACCOUNTS);
            // A value that is not a List is ignored, and list elements that are not Maps are
            // skipped.
            if (o instanceof List) {
                List list = (List)o;
                for (int i = 0 ; i < list.size() ; i++) {
                    Object el = list.get(i);
                    if (el instanceof Map)
                        add(new AccountRequest((Map)el));
                }
            }

            o = map.get(ATT_PLAN_OBJECTS);
            if (o instanceof List) {
                List list = (List)o;
                for (int i = 0 ; i < list.size() ; i++) {
                    Object el = list.get(i);
                    if (el instanceof Map)
                        add(new ObjectRequest((Map)el));
                }
            }

            // Both keys go into the same arguments map through add(Map), so the entries are
            // copied. Integration data is merged last, so on a shared key its value wins.
            o = map.get(ATT_PLAN_ARGUMENTS);
            if (o instanceof Map)
                add((Map)o);

            o = map.get(ATT_PLAN_INTEGRATION_DATA);
            if (o instanceof Map)
                add((Map)o);
        }

        //////////////////////////////////////////////////////////////////////
        //
        // Utilities
        //
        //////////////////////////////////////////////////////////////////////
    
        /**
         * Utility used by the various Request.fromMap methods to get a
         * string out of a Map.
         */
        public static String getString(Map map, String name) {

            // Returns null for a null map, a missing key or a null value; any other value is
            // turned into a string.
            String value = null;
            if (map != null) {
                Object o = map.get(name);
                if (o != null)
                    value = o.toString();
            }

            return value;
        }
    
        /**
         * Joins with ", ". For example, ["a", null, "", "b"] gives "a, b" when filtering and "a,
         * null, , b" when not. A null list gives null; an empty list gives "".
         */
        public static String listToCsv(List list, boolean filterEmpty) {

            String csv = null;
            if (list != null) {
                StringBuffer b = new StringBuffer();
                int added = 0;
                for (int i = 0 ; i < list.size() ; i++) {
                    Object o = list.get(i);
                    String s = (o != null ) ? o.toString() : null;

                    if (!filterEmpty || (s != null && s.length() > 0)) {
                        if (added > 0) {
                            b.append(",");
                            b.append(" ");
                        }
                        b.append(s);
                        added++;
                    }
                }
                csv = b.toString();
            }
            return csv;
        }
    
        /**
         * Splits on commas and trims each token. StringTokenizer drops empty pieces between
         * adjacent commas, so "a,,b" gives [a, b] either way. "a, ,b" gives [a, "", b] only when
         * not filtering. Null gives an empty list, never null.
         */
        public static List csvToList(String src, boolean filterEmpty) {

            List list = new ArrayList();
            if (src != null) {
                StringTokenizer st = new StringTokenizer(src, ",");
                while (st.hasMoreElements()) {
                    String tok = st.nextToken().trim();
                    if (!filterEmpty || tok.length() > 0)
                        list.add(tok);
                }
            }
            return list;
        }
        
        //////////////////////////////////////////////////////////////////////
        //
        // AccountRequest
        //
        //////////////////////////////////////////////////////////////////////

        /**
         * A request made to the target system to perform an operation
         * against one account on the given application.
         */
        public static class AccountRequest {

            ////////////////////////////////////////////////////////////////////
            //
            // Fields
            //
            ////////////////////////////////////////////////////////////////////

            String _application;
            /**
             * The tracking ID is not part of toMap or fromMap, so it is lost when the request is
             * transported.
             */
            String _instance;
            String _nativeIdentity;
            List _attributes;
            List _permissions;
            Map _arguments;
            String _trackingId;
            String _op;
            RequestResult _result;

            ////////////////////////////////////////////////////////////////////
            //
            // Constructor(s)
            //
            ////////////////////////////////////////////////////////////////////

            public AccountRequest() {
            }

            public AccountRequest(Map map) {
                fromMap(map);
            }

            ////////////////////////////////////////////////////////////////////
            //
            // Accessors
            //
            ////////////////////////////////////////////////////////////////////

            public RequestResult getResult() {
                return _result;
            }

            public void setResult(RequestResult result) {
                _result = result;
            }

            /**
             * Return the application name to which the request applies.
             */
            public String getApplication() {
                return _application;
            }

            public void setApplication(String s) {
                _application = s;
            }

            /**
             * Return the instance name for the account if applicable.
             */
            public String getInstance() {
                return _instance;
            }

            public void setInstance(String instance) {
                _instance = instance;
            }

            /**
             * Return the native identity for the account.
             */
            public String getNativeIdentity() {
                return _nativeIdentity;
            }

            public void setNativeIdentity(String id) {
                _nativeIdentity = id;
            }

            /**
             * Return the operation to be performed on the account.
             */
            public String getOperation() {
                return _op;
            }

            public void setOperation(String op) {
                _op = op;
            }

            /**
             * Return the tracking ID of the request.
             */
            public String getTrackingId() {
                return _trackingId;
            }

            public void setTrackingId(String id) {
                _trackingId = id;
            }

            /**
             * Return the list of AttributeRequests describing requested
             * changes to managed attributes.
             */
            public List getAttributeRequests() {
                return _attributes;
            }

            public void setAttributeRequests(List reqs) {
                _attributes = reqs;
            }

            /**
             * Add a managed attribute request.
             */
            public void add(AttributeRequest att) {

                if (att != null) {
                    if (_attributes == null)
                        _attributes = new ArrayList();
                    _attributes.add(att);
                }
            }

            public List getPermissionRequests() {
                return _permissions;
            }

            public void setPermissionRequests(List reqs) {
                _permissions = reqs;
            }

            /**
             * Add a managed permissions request.
             */
            public void add(PermissionRequest perm) {

                if (perm != null) {
                    if (_permissions == null)
                        _permissions = new ArrayList();
                    _permissions.add(perm);
                }
            }
            
            /**
             * Return the Map of arguments. 
             */
            public Map getArguments() {
                return _arguments;
            }

            public void setArguments(Map data) {
                _arguments = data;
            }

            /**
             * Add a name/value pair to the arguments for this request.
             */
            public void put(String name, Object value) {
                if (name != null) {
                    if (_arguments == null)
                        _arguments = new HashMap();
                    _arguments.put(name, value);
                }
            }

            public Object get(String name) {
                return (_arguments != null) ? _arguments.get(name) : null;
            }

            ////////////////////////////////////////////////////////////////////
            //
            // Utilities
            //
            ////////////////////////////////////////////////////////////////////

            public Map toMap() {

                Map map = new HashMap();
                // The application key is always written, even when null; the other scalar fields
                // are left out when null.
                map.put(ATT_ACCOUNT_APPLICATION, _application);

                if (_instance != null)
                    map.put(ATT_ACCOUNT_INSTANCE, _instance);
                if (_nativeIdentity != null)
                    map.put(ATT_ACCOUNT_IDENTITY, _nativeIdentity);
                if (_op != null)
                    map.put(ATT_OP, _op);

                if (_attributes != null) {
                    List list = new ArrayList();
                    for (int i = 0 ; i < _attributes.size() ; i++) {
                        AttributeRequest req = (AttributeRequest)_attributes.get(i);
                        // Null attribute requests are skipped rather than written as null entries.
                        if (req != null)
                            list.add(req.toMap());
                    }
                    map.put(ATT_ACCOUNT_ATTRIBUTES, list);
                }

                if (_permissions != null) {
                    List list = new ArrayList();
                    for (int i = 0 ; i < _permissions.size() ; i++) {
                        PermissionRequest req = (PermissionRequest)_permissions.get(i);
                        // Null permission requests are skipped the same way.
                        if (req != null)
                            list.add(req.toMap());
                    }
                    map.put(ATT_ACCOUNT_PERMISSIONS, list);
                }

                if (_arguments != null)
                    map.put(ATT_ACCOUNT_ARGUMENTS, new HashMap(_arguments));

                if (_result != null)
                    map.put(ATT_REQUEST_RESULT, _result.toMap());

                return map;
            }

            /**
             * The map must not be null. Unlike the plan's fromMap, lists are not cleared first, so
             * calling this on a populated request appends to its existing attribute and permission
             * requests.
             */
            public void fromMap(Map map) {
                _application = ProvisioningPlan.getString(map, ATT_ACCOUNT_APPLICATION);
                _instance = ProvisioningPlan.getString(map, ATT_ACCOUNT_INSTANCE);
                _nativeIdentity = ProvisioningPlan.getString(map, ATT_ACCOUNT_IDENTITY);
                _op = ProvisioningPlan.getString(map, ATT_OP);

                Object o = map.get(ATT_ACCOUNT_ATTRIBUTES);
                if (o instanceof List) {
                    List list = (List)o;
                    for (int i = 0 ; i < list.size() ; i++) {
                        Object el = list.get(i);
                        if (el instanceof Map)
                            add(new AttributeRequest((Map)el));
                    }
                }

                o = map.get(ATT_ACCOUNT_PERMISSIONS);
                if (o instanceof List) {
                    List list = (List)o;
                    for (int i = 0 ; i < list.size() ; i++) {
                        Object el = list.get(i);
                        if (el instanceof Map)
                            add(new PermissionRequest((Map)el));
                    }
                }

                o = map.get(ATT_ACCOUNT_ARGUMENTS);
                // The map is shared by reference here, not copied as it is in toMap.
                if (o instanceof Map)
                    setArguments((Map)o);

                o = map.get(ATT_REQUEST_RESULT);
                if (o instanceof Map)
                    _result = new RequestResult((Map)o);
            }

        } // AccountRequest

        //////////////////////////////////////////////////////////////////////
        // 
        // ObjectRequest
        //
        //////////////////////////////////////////////////////////////////////
     
        public static class ObjectRequest {

            /**
             * A request to operate on one object of the given class, with no arguments, result or
             * tracking ID carried in its map form.
             */
            String _targetClass;
            String _targetId;
            String _targetName;
            private List _attributes;
            private String _op;
            
            public ObjectRequest() {}

            public ObjectRequest(Map map) {
                fromMap(map);
            }
    
            /**
             * Return the class of object to be operated upon.
             */
            public String getTargetClass() {
                return _targetClass;
            }
            public void setTargetClass(String cls) {
                _targetClass = cls;
            }
            public void setTargetClass(Class cls) {
                // The class must not be null; its fully qualified name is stored.
                _targetClass = cls.getName();
            }
           
            public String getTargetId() {
                return _targetId;
            }
            public void setTargetId(String id) {
                _targetId = id;
            }
    
            public String getTargetName() {
                return _targetName;
            }
            public void setTargetName(String name) {
                _targetName = name;
            }
    
            /**
             * Return the operation to be performed on the object.
             */
            public String getOperation() {
                return _op;
            }
            public void setOperation(String op) {
                _op = op;
            }
    
            /**
             * Return the list of AttributeRequests describing requested
             * changes to managed attributes.
             */
            public List getAttributeRequests() {
                return _attributes;
            }
            public void setAttributeRequests(List reqs) {
                _attributes = reqs;
            }
    
            /**
             * Add an AttributeRequest.
             */
            public void add(AttributeRequest req) {
                if ( req != null ) {
                    if ( _attributes == null ) 
                        _attributes = new ArrayList();
                    _attributes.add(req);
                }
            }

            public Map toMap() {

                Map map = new HashMap();
                // Class, ID and name are always written, even when null, so fromMap reads them
                // back as null.
                map.put(ATT_OBJECT_CLASS, _targetClass);
                map.put(ATT_OBJECT_ID, _targetId);
                map.put(ATT_OBJECT_NAME, _targetName);
                if ( _op != null )
                    map.put(ATT_OP, _op);
                if ( _attributes != null ) {
                    List list = new ArrayList();
                    for ( int i = 0 ; i < _attributes.size() ; i++ ) {
                        AttributeRequest req = (AttributeRequest)_attributes.get(i);
                        if ( req != null ) 
                            list.add(req.toMap());
                    }   
                    map.put(ATT_OBJECT_ATTRIBUTES, list);
                }

                return map;
            }

            /**
             * The map must not be null. Existing attribute requests are kept, and those from the
             * map are appended.
             */
            public void fromMap(Map map) {
                _targetClass = ProvisioningPlan.getString(map, ATT_OBJECT_CLASS);
                _targetId = ProvisioningPlan.getString(map, ATT_OBJECT_ID);
                _targetName = ProvisioningPlan.getString(map, ATT_OBJECT_NAME);
                _op = ProvisioningPlan.getString(map, ATT_OP);
                
                Object o = map.get(ATT_OBJECT_ATTRIBUTES);
                if (o instanceof List) {
                    List list = (List)o;
                    for (int i = 0 ; i < list.size() ; i++) {
                        Object el = list.get(i);
                        if (el instanceof Map)
                            add(new AttributeRequest((Map)el));
                    }
                }
            }

        } // ObjectRequest

        //////////////////////////////////////////////////////////////////////
        //
        // AttributeRequest
        //
        //////////////////////////////////////////////////////////////////////

        /**
         * A request to create, modify, or delete an attribute
         */
        public static class AttributeRequest {

            String _name;
            Object _value;
            Map _arguments;
            String _op;
            /**
             * The tracking ID is never written by toMap or read by fromMap.
             */
            String _trackingId;
            RequestResult _result;

            public AttributeRequest() {
            }

            public AttributeRequest(Map map) {
                fromMap(map);
            }

            public RequestResult getResult() {
                return _result;
            }

            public void setResult(RequestResult result) {
                _result = result;
            }

            public String getName() {
                return _name;
            }

            public void setName(String s) {
                _name = s;
            }

            public Object getValue() {
                return _value;
            }

            public void setValue(Object o) {
                _value = o;
            }

            public String getOperation() {
                return _op;
            }

            public String getTrackingId() {
                return _trackingId;
            }

            public void setTrackingId(String id) {
                _trackingId = id;
            }

            public void setOperation(String op) {
                _op = op;
            }

            /**
             * Return the Map of arguments for this request.
             */
            public Map getArguments() {
                return _arguments;
            }

            public void setArguments(Map data) {
                _arguments = data;
            }

            public void put(String name, Object value) {
                if (name != null) {
                    if (_arguments == null)
                        _arguments = new HashMap();
                    _arguments.put(name, value);
                }
            }

            public Object get(String name) {
                return (_arguments != null) ? _arguments.get(name) : null;
            }

            public Map toMap() {

                Map map = new HashMap();
                // Name and value are always written, even when null.
                map.put(ATT_ATTRIBUTE_NAME, _name);
                map.put(ATT_ATTRIBUTE_VALUE, _value);
                if (_op != null)
                    map.put(ATT_OP, _op);
            
                if (_arguments != null)
                    map.put(ATT_REQUEST_ARGUMENTS, new HashMap(_arguments));

                if (_result != null)
                    map.put(ATT_REQUEST_RESULT, _result.toMap());

                return map;
            }

            public void fromMap(Map map) {
                _name = ProvisioningPlan.getString(map, ATT_ATTRIBUTE_NAME);
                // The value is kept as its original object, not turned into a string like the
                // name, so lists and numbers keep their type.
                _value = map.get(ATT_ATTRIBUTE_VALUE);
                _op = ProvisioningPlan.getString(map, ATT_OP);
            
                Object o = map.get(ATT_REQUEST_ARGUMENTS);
                if (o instanceof Map)
                    setArguments((Map)o);

                o = map.get(ATT_REQUEST_RESULT);
                if (o instanceof Map)
                    _result = new RequestResult((Map)o);
            }

        } // AttributeRequest

        //////////////////////////////////////////////////////////////////////
        //
        // PermissionRequest
        //
        //////////////////////////////////////////////////////////////////////

        /**
         * A request to create, modify, or delete a permission
         */
        public static class PermissionRequest {

            String _target;
            String _rights;
            Map _arguments;
            String _op;
            /**
             * The tracking ID is never written by toMap or read by fromMap.
             */
            String _trackingId;
            RequestResult _result;

            public PermissionRequest() {
            }

            public PermissionRequest(Map map) {
                fromMap(map);
            }

            public RequestResult getResult() {
                return _result;
            }

            public void setResult(RequestResult result) {
                _result = result;
            }

            public String getTarget() {
                return _target;
            }

            public void setTarget(String s) {
                _target = s;
            }

            public String getRights() {
                return _rights;
            }

            public void setRights(String s) {
                _rights = s;
            }

            public String getOperation() {
                return _op;
            }

            public void setOperation(String op) {
                _op = op;
            }

            public String getTrackingId() {
                return _trackingId;
            }

            public void setTrackingId(String id) {
                _trackingId = id;
            }

            public Map getArguments() {
                return _arguments;
            }

            public void setArguments(Map data) {
                _arguments = data;
            }

            public void put(String name, Object value) {
                if (name != null) {
                    if (_arguments == null)
                        _arguments = new HashMap();
                    _arguments.put(name, value);
                }
            }

            public Object get(String name) {
                return (_arguments != null) ? _arguments.get(name) : null;
            }

            public List getRightsList() {
                // Parsed again on every call into a new list, so changing that list does not
                // change the rights.
                return ProvisioningPlan.csvToList(_rights, true);
            }

            public void setRightsList(List list) {
                // Empty and null entries are dropped. For example, ["read", "", "write"] is stored
                // as "read, write", and a null list sets the rights to null.
                _rights = ProvisioningPlan.listToCsv(list, true);
            }
            
            public Map toMap() {

                Map map = new HashMap();
                map.put(ATT_PERMISSION_TARGET, _target);
                // Rights travel as the CSV string, not as a list.
                map.put(ATT_PERMISSION_RIGHTS, _rights);
                if (_op != null)
                    map.put(ATT_OP, _op);
            
                if (_arguments != null)
                    map.put(ATT_REQUEST_ARGUMENTS, new HashMap(_arguments));

                if (_result != null)
                    map.put(ATT_REQUEST_RESULT, _result.toMap());
            
                return map;
            }

            public void fromMap(Map map) {
                _target = ProvisioningPlan.getString(map, ATT_PERMISSION_TARGET);
                _rights = ProvisioningPlan.getString(map, ATT_PERMISSION_RIGHTS);
                // Any rights value is turned into a string, so a List in the map is stored as its
                // toString text.
                _op = ProvisioningPlan.getString(map, ATT_OP);
            
                Object o = map.get(ATT_REQUEST_ARGUMENTS);
                if (o instanceof Map)
                    setArguments((Map)o);

                o = map.get(ATT_REQUEST_RESULT);
                if (o instanceof Map)
                    _result = new RequestResult((Map)o);
            }

        } // PermissionRequest

}
