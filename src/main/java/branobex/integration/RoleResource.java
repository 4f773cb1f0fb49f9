/*
 * A resource within a role: a name, an optional instance and a list of RoleEntitlement objects,
 * convertible to and from maps. It forms the middle level of the role tree. RoleDefinition builds
 * these from its resources list, and each one builds its entitlements from Map elements through
 * RoleEntitlement.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleResource {

    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////

    String _name;
    String _instance;
    /**
     * Holds RoleEntitlement objects; get and toMap cast every element.
     */
    List _entitlements;

    public static final String ATT_NAME = "name";
    public static final String ATT_INSTANCE = "instance";
    public static final String ATT_ENTITLEMENTS = "entitlements";


    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    public RoleResource() {
    }

    public RoleResource(Map src) {
        fromMap(src);
    }

    public void setName(String s) {
        _name = s;
    }
    
    public String getName() {
        return _name;
    }
    
    public void setInstance(String s) {
        _instance = s;
    }
    
    public String getInstance() {
        return _instance;
    }
    
    public void setEntitlements(List ents) {
        _entitlements = ents;
    }
    
    public List getEntitlements() {
        return _entitlements;
    }

    /**
     * Null entitlements are ignored, and the list is created on the first add.
     */
    public void add(RoleEntitlement ent) {

        if (ent != null) {
            if (_entitlements == null)
                _entitlements = new ArrayList();
            _entitlements.add(ent);
        }
    }

    /**
     * Linear search that returns the first entitlement with an equal name; a null name or an
     * absent list gives null.
     */
    public RoleEntitlement get(String name) {

        RoleEntitlement found = null;
        if (_entitlements != null && name != null) {
            for (int i = 0 ; i < _entitlements.size() ; i++) {
                RoleEntitlement ent = (RoleEntitlement)_entitlements.get(i);
                if (name.equals(ent.getName())) {
                    found = ent;
                    break;
                }
            }
        }
        return found;
    }
    
    public Map toMap() {

        Map map = new HashMap();
        // The name is always written, the instance only when it is non-null, and the entitlements
        // only when the list is non-empty. Each entitlement is written as its own map.
        map.put(ATT_NAME, _name);
        if (_instance != null) 
            map.put(ATT_INSTANCE, _instance);
        if (_entitlements != null &&
            _entitlements.size() > 0) {
            List entlist = new ArrayList();
            for (int i = 0 ; i < _entitlements.size() ; i++) {
                RoleEntitlement ent = (RoleEntitlement)_entitlements.get(i);
                entlist.add(ent.toMap());
            }
            map.put(ATT_ENTITLEMENTS, entlist);
        }

        return map;
    }

    public void fromMap(Map src) {

        Object o = src.get(ATT_NAME);
        if (o != null) 
            _name = o.toString();

        o = src.get(ATT_INSTANCE);
        if (o != null) 
            _instance = o.toString();

        // A List value replaces the whole entitlement list, and elements that are not maps are
        // dropped, so [{name: read}, "x"] yields one entitlement.
        o = src.get(ATT_ENTITLEMENTS);
        if (o instanceof List) {
            List list = (List)o;
            List entlist = new ArrayList();
            for (int i = 0 ; i < list.size() ; i++) {
                Object el = list.get(i);
                if (el instanceof Map)
                    entlist.add(new RoleEntitlement((Map)el));
            }
            _entitlements = entlist;
        }
    }


}
