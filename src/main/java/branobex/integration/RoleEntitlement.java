/*
 * One entitlement of a role resource: a name, an optional type and a list of string values. It
 * converts to and from a map keyed by the ATT_ constants. A type equal to "permission" marks it as
 * a permission, and setValue and getValue use the list as a single value.
 */
package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleEntitlement {

    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////

    String _name;
    String _type;
    List _values;

    // for now just defining this as a simple string
    // if structured different syntex will be required
    public static final String TYPE_PERMISSION = "permission";
    
    public static final String ATT_NAME = "name";
    public static final String ATT_VALUES = "values";
    public static final String ATT_TYPE = "type";


    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    public RoleEntitlement() {
    }

    public RoleEntitlement(Map map) {
        fromMap(map);
    }

    public void setName(String s) {
        _name = s;
    }
    
    public String getName() {
        return _name;
    }
    
    public void setType(String s) {
        _type = s;
    }
    
    public String getType() {
        return _type;
    }
    
    public void setValues(List vals) {
        _values = vals;
    }
    
    public List getValues() {
        return _values;
    }

    // convenience for permissions
    public void setPermission(boolean b) {
        // Passing false sets the type to null, which also clears any non-permission type.
        setType(b ? TYPE_PERMISSION : null);
    }

    public boolean isPermission() {
        return TYPE_PERMISSION.equals(_type);
    }

    /**
     * Null values are ignored, and the list is created on the first add.
     */
    public void add(String value) {
        if (value != null) {
            if (_values == null)
                _values = new ArrayList();
            _values.add(value);
        }
    }
    
    /**
     * Convenience to set a single value.
     */
    public void setValue(String val) {
        // Dropping the list first makes this replace every existing value; setValue(null) leaves
        // the list null.
        _values = null;
        add(val);
    }
    
    public String getValue() {
        String val = null;
        if (_values != null &&
            _values.size() > 0)
            val = (String)_values.get(0);
        return val;
    }
    
    public Map toMap() {

        Map map = new HashMap();
        map.put(ATT_NAME, _name);
        // The type and values keys are omitted when null, and the values list is put in as the
        // same object.
        if (_type != null)
            map.put(ATT_TYPE, _type);
        if (_values != null)
            map.put(ATT_VALUES, _values);
        return map;
    }

    public void fromMap(Map src) {

        // Fields whose keys are absent keep their values, and values are taken only when they are
        // a List.
        Object o = src.get(ATT_NAME);
        if (o != null) 
            _name = o.toString();

        o = src.get(ATT_TYPE);
        if (o != null) 
            _type = o.toString();

        o = src.get(ATT_VALUES);
        if (o instanceof List) 
            _values = (List)o;

    }

}
