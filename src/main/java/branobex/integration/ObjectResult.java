package branobex.integration;

import java.util.List;
import java.util.Map;

/**
 * Class extending RequestResult that is used to return a user defined
 * object as a result. 
 * In branobex.integration package.
 * 
 */
public class ObjectResult extends RequestResult  {
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////////////

	private Object object;
	
    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////
	
    private static final String ATT_OBJECT = "object";

    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor 
     */
    public ObjectResult() {
     }
    
    /**
     * Unlike ListResult, no status is set here.
     */
    public ObjectResult(Object obj){
    	object = obj;
    }
    
    public ObjectResult(Object obj, String status, String requestID, List warnings, List errors){
    	super(status, requestID, warnings, errors);
    	object = obj;
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////


    /**
     * Get the user defined object 
     */
    
    public Object getObject() {
    	return object;
    }
    
    /**
     * Set the user defined object 
     */
    
    public void setObject(Object object) {
    	this.object = object; 
    }
    
    /**
     *  This in the implementation form will return a Map representation
     *  of an object to be added to Map for transport.
     *  
     *  @return representation as a Map
     */
    
    public Map toMap() {
		Map map = super.toMap();
		// Stored by reference, and a null object is still put under the key.
		map.put(ATT_OBJECT, object);
		return map;
    }
    
    /**
     *  Populate this result from its Map representation.
     *  
     *  @param map representation as a Map
     */
  
    public void fromMap(Map map) {
    	super.fromMap(map);
    	// The map must not be null. A missing key clears the object to null.
    	object = map.get(ATT_OBJECT);
    }
    
}
