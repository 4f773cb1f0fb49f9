package branobex.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class extending RequestResult that is used to get a list of 
 * objects in a result. 
 * In branobex.integration package.
 * 
 */
public class ListResult extends RequestResult  {
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////////////

	private List objects;
	/**
	 * Kept apart from objects.size(); the constructor takes any count, and setObjects leaves it
	 * unchanged, so the two can differ.
	 */
	private int count;
	
    ////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////

    private static final String ATT_COUNT = "count";
    private static final String ATT_OBJECTS = "objects";

    /**
     * Return an empty list result.
     */
    public static ListResult getInstance() {
    	
    	// The list is a new ArrayList, so addObjects and mergeListResult can append to an empty
    	// result.
    	return new ListResult(new ArrayList(), 0);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Create a successful result holding the given objects and count.
     */
    public ListResult(List objects, int count) {
        // Only this constructor marks the result as successful; the Map constructor takes the
        // status from the map.
        super.setStatus("success");
    	this.objects = objects;
    	this.count = count;
    }
    
    public ListResult(Map map)  {
        // If map is null, objects stays null and count stays 0, so addObjects would then throw.
        fromMap(map);
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////
   
    public void addObjects(List toAdd){
    	// The stored list must be modifiable; it is the caller's own list, so the caller sees the
    	// added elements.
    	this.objects.addAll(toAdd);
    	count += toAdd.size();
    }

    /**
     * Gets objects
     * 
     * @return list of provisioning objects
     */
    
    public List getObjects() {
    	return objects;
    }
    
    /**
     * Set list of provisioning objects
     * 
     * @param objects list of objects
     */
    
    public void setObjects(List objects){
    	this.objects = objects;
    }
    
    /**
     * Gets count of objects
     * 
     * @return count
     */

    public int getCount() {
    	return count;
    }
    
    /**
     * Merge the two list results
     * 
     * @param mergeList ListResult to merge this result with
     */
    
    public void mergeListResult(ListResult mergeList) {
    	// Adds the other result's count, not its list size. For example, 3 objects with count 3
    	// merged with 2 objects with count 2 gives 5 and 5.
    	List mergeObjects = mergeList.getObjects();
    	objects.addAll(mergeObjects);
    	count += mergeList.getCount();
    }

    /**
     *  This in the implementation form will return a Map representation
     *  of an object to be added to Map for transport.
     *  
     *  @return representation as a Map
     */
    
    public Map toMap() {
		Map map = super.toMap();
        // Stored boxed, because fromMap casts the value back to Integer.
        map.put(ATT_COUNT, new Integer(count));
        map.put(ATT_OBJECTS, objects);
    	return map;
    }
    
    /**
     *  Populate this result from its Map representation.
     *  
     *  @param map representation as a Map
     */
  
    public void fromMap(Map map) {
    	super.fromMap(map);
    	if (map != null)    {
	    	// A missing count reads as 0; a value that is not an Integer throws
	    	// ClassCastException.
	    	count = (map.get(ATT_COUNT) != null)  ? ((Integer)map.get(ATT_COUNT)).intValue() : 0;
	    	// A missing list becomes a new empty list, so later appends still work.
	    	objects = (map.get(ATT_OBJECTS) != null)  ? (List)map.get(ATT_OBJECTS) : new ArrayList();
    	}
    }
    
}
