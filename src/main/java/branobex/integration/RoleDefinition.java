/*
 * Holds a role as a name, a list of RoleResource entries and a free-form attribute map. It
 * converts to and from nested maps keyed by the ATT_ constants. toMap asks each resource for its
 * own map, and RoleResource asks each RoleEntitlement in turn, so one call yields the whole tree.
 * fromMap rebuilds the same tree from Map elements.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleDefinition {

    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////

    String _name;
    /**
     * Holds RoleResource objects; getResource and toMap cast every element, so any other type
     * fails there.
     */
    List _resources;
    /**
     * Kept by reference as set by setAttributes or fromMap; put adds entries to that same map.
     */
    Map _attributes;

    public static final String ATT_REQUIRED_ROLES = "requiredRoles";
    public static final String ATT_NAME = "name";
    public static final String ATT_RESOURCES = "resources";
    public static final String ATT_ATTRIBUTES = "attributes";


    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    public RoleDefinition() {
    }

    public RoleDefinition(Map map) {
        fromMap(map);
    }

    public void setName(String s) {
        _name = s;
    }
    
    public String getName() {
        return _name;
    }
    
    public void setResources(List resources) {
        _resources = resources;
    }
    
    public List getResources() {
        return _resources;
    }

    public void setAttributes(Map atts) {
        _attributes = atts;
    }
    
    public Map getAttributes() {
        return _attributes;
    }

    /**
     * Null resources are ignored, and the list is created on the first add.
     */
    public void add(RoleResource res) {

        if (res != null) {
            if (_resources == null)
                _resources = new ArrayList();
            _resources.add(res);
        }
    }

    /**
     * The map is created on first use, so get before any put simply returns null.
     */
    public void put(String name, Object value) {

        if (_attributes == null)
            _attributes = new HashMap();
        _attributes.put(name, value);
    }

    public Object get(String name) {

        return (_attributes != null) ? _attributes.get(name) : null;
    }

    /**
     * Converts any stored type with toString, so an Integer 5 comes back as "5"; a missing key
     * gives null.
     */
    public String getString(String name) {

        String svalue = null;
        Object value = get(name);
        if (value != null) 
            svalue = value.toString();
        return svalue;
    }
    
    /**
     * Linear search that returns the first resource with an equal name; a null name or an absent
     * list gives null.
     */
    public RoleResource getResource(String name) {
        RoleResource found = null;

        if (_resources != null && name != null) {
            for (int i = 0 ; i < _resources.size() ; i++) {
                RoleResource res = (RoleResource)_resources.get(i);
                if (name.equals(res.getName())) {
                    found = res;
                    break;
                }
            }
        }
        return found;
    }

    public Map toMap() {

        Map map = new HashMap();
        // The name key is always present, even as null. The resources key appears only for a
        // non-empty list, and the attribute map is added as the same object.
        map.put(ATT_NAME, _name);

        if (_resources != null &&
            _resources.size() > 0) {
            List reslist = new ArrayList();
            for (int i = 0 ; i < _resources.size() ; i++) {
                RoleResource res = (RoleResource)_resources.get(i);
                reslist.add(res.toMap());
            }
            map.put(ATT_RESOURCES, reslist);
        }
        if (_attributes != null)
            map.put(ATT_ATTRIBUTES, _attributes);

        return map;
    }

    public void fromMap(Map src) {

        // Only keys present in src overwrite fields, so calling this on a populated object keeps
        // any name or attributes the map lacks.
        Object o = src.get(ATT_NAME);
        if (o != null) 
            _name = o.toString();

        o = src.get(ATT_ATTRIBUTES);
        if (o instanceof Map) 
            _attributes = (Map)o;

        o = src.get(ATT_RESOURCES);
        if (o instanceof List) {
            List list = (List)o;
            List reslist = new ArrayList();
            for (int i = 0 ; i < list.size() ; i++) {
                // Elements that are not maps are dropped, so [{name: db}, "x"] yields one
                // resource.
                Object el = list.get(i);
                // assuming one level of nesting for now
                if (el instanceof Map)
                    reslist.add(new RoleResource((Map)el));
            }
            _resources = reslist;
        }
    }

}
