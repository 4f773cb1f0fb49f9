package branobex.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model object for the return value of an integration request.
 */
public class RequestResult {

    //////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////

    public static final String STATUS_SUCCESS = "success";

    /**
     * Treated as a failure.
     */
    public static final String STATUS_FAILURE = "failure";

    /**
     * Indicates the request should be retried; counts as both
     * complete and a failure.
     */
    public static final String STATUS_RETRY  = "retry";


    /**
     * Committed and warning are specialized forms of success.
     */
    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_WARNING = "warning";
    public static final String STATUS_NOT_STARTED = "notStarted";
    public static final String STATUS_IN_PROCESS = "inProcess";

    //////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////

    private String status;

    /**
     * A token the integration module may use to identify the 
     * request for the purpose of tracking.
     */
    private String requestID;

    /**
     * Elements are Strings or Maps. assimilate() casts anything that is not a Map to String.
     */
    private List warnings;

    /**
     * Errors on the request. Adding an error sets the status
     * to failure.
     */
    private List errors;

    /**
     * An integration module can use this to determine how long 
     * we wait for subsequent calls to poll().
     */
    private int retryWait;

    /**
     * An arbitrary Map that may contain anything the integration
     * module wants.
     */
    private Map metaData;

    /**
     * An arbitrary Map that contains attributes that may be used
     * to customize the integration process.
     */
    private Map attributes;

    //
    // names for the Map equivalent form of this class
    //

    private static final String ATT_STATUS = "status";
    private static final String ATT_REQUEST_ID = "requestID";
    private static final String ATT_WARNINGS = "warnings";
    private static final String ATT_ERRORS = "errors";
    private static final String ATT_RETRY_WAIT = "retryWait";
    private static final String ATT_METADATA = "metaData";
    private static final String ATT_ATTRIBUTES = "attributes";


    //////////////////////////////////////////////////////////////
    //
    // Object Methods
    //
    //////////////////////////////////////////////////////////////

    public RequestResult() {
    }

    /**
     * Status is not derived from the error list; a success status with errors stays a success.
     */
    public RequestResult(String status, String requestID,
                         List warnings, List errors)
    {
        this.status = status;
        this.requestID = requestID;
        this.warnings = warnings;
        this.errors = errors;
    }

    /**
     * Special constructor for creating a RequestResult from a Map.
     */
    public RequestResult(Map map) {
        fromMap(map);
    }

    /**
     * Add information from another request result.
     */
    public void assimilate(RequestResult src) {

        // Scalar fields from src win only when set. Warnings and errors are appended, not
        // replaced.
        if ( src.status != null )
            this.status = src.status;

        if ( src.requestID != null )
            this.requestID = src.requestID;

        if ( src.warnings != null ) {
            for ( int i = 0 ; i < src.warnings.size() ; i++ ) {
                Object warning = src.warnings.get(i);
                if ( warning instanceof Map )
                    addWarnings((Map)warning);
                else
                    addWarning((String)warning);
            }
        }

        if ( src.errors != null ) {
            for ( int i = 0 ; i < src.errors.size() ; i++ ) {
                Object error = src.errors.get(i);
                // Each copied error goes through addError or addErrors, which force failure. That
                // overrides a success status taken from src above.
                if ( error instanceof Map )
                    addErrors((Map)error);
                else
                    addError((String)error);
            }
        }

        // Always copied, even 0, so a src without a wait clears this one.
        this.retryWait = src.retryWait;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestID() {
        return this.requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public List getWarnings() {
        return this.warnings;
    }

    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }

    public void addWarning(String warning) {
        if ( null == warnings ) {
            warnings = new ArrayList();
        }
        warnings.add(warning);
    }

    public void addWarnings(Map warning) {
        if ( null == warnings ) {
            warnings = new ArrayList();
        }
        warnings.add(warning);
    }

    public List getErrors() {
        return this.errors;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public void addError(String error) {
		// Failure is forced even if status was set to something else before.
		status = RequestResult.STATUS_FAILURE;
        if ( null == errors ) {
            errors = new ArrayList();
        }
        errors.add(error);
    }

    public void addErrors(Map error) {
		status = RequestResult.STATUS_FAILURE;
        if ( null == errors ) {
            errors = new ArrayList();
        }
        errors.add(error);
    }

    public void addError(Throwable t) {
        // The throwable's toString() gives its class name and message.
        addError(t.toString());
    }

    public int getRetryWait() { 
        return this.retryWait;
    }

    public void setRetryWait(int i) {
        this.retryWait = i;
    }

    public Map getMetaData() {
        return this.metaData;
    }

    public void setMetaData(Map m) {
        this.metaData = m;
    }

    public Map getAttributes() { 
        return this.attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    //
    // Utility Methods
    // Note that the way we handle warnings and errors
    // is sloppy, if STATUS_FAILURE is set then it is a failure
    // so we don't really have to worry about errors.
    //

    public boolean isComplete() {
        // notStarted, inProcess, null or any unknown string count as incomplete.
        return (STATUS_FAILURE.equals(status) || 
                STATUS_SUCCESS.equals(status) || 
                STATUS_COMMITTED.equals(status) || 
				STATUS_WARNING.equals(status) ||
                STATUS_RETRY.equals(status));
    }

    public boolean isSuccess() {
        return (STATUS_SUCCESS.equals(status) || 
                STATUS_COMMITTED.equals(status) ||
                STATUS_WARNING.equals(status));
    }

    /**
     * Retry is both a failure and complete.
     */
    public boolean isFailure() {
        return (STATUS_FAILURE.equals(status) || 
                STATUS_RETRY.equals(status));
    }

    public boolean isRetry() {
        return STATUS_RETRY.equals(status);
    }

    public void fromMap(Map map) {

        if ( map != null ) {

            // Missing keys overwrite existing fields with null. A non-String status or non-List
            // errors throws ClassCastException. Only retryWait is converted leniently.
            status = (String)map.get(ATT_STATUS);
            requestID = (String)map.get(ATT_REQUEST_ID);

            warnings = (List)map.get(ATT_WARNINGS);
            errors = (List)map.get(ATT_ERRORS);

            // Accepts 30, "30" or "30.5", each giving 30.
            retryWait = otoi(map.get(ATT_RETRY_WAIT));

            metaData = (Map)map.get(ATT_METADATA);
            attributes = (Map)map.get(ATT_ATTRIBUTES);
        }
    }

    public Map toMap() {

        Map map = new HashMap();

        // Null fields are still stored, so their keys are present with null values.
        map.put(ATT_STATUS, status);
        map.put(ATT_REQUEST_ID, requestID);
        map.put(ATT_WARNINGS, warnings);
        map.put(ATT_ERRORS, errors);

        // Omitted when 0 or negative, and written as a string, e.g. "30". otoi() reads it back.
        if ( retryWait > 0 )
            map.put(ATT_RETRY_WAIT, new Integer(retryWait).toString());

        map.put(ATT_METADATA, metaData);
        map.put(ATT_ATTRIBUTES, attributes);

        return map;
    }

    //////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    //////////////////////////////////////////////////////////////

    public static int getInt(Map map, String name) {
        // A null map, a missing key and an explicit 0 all give 0.
        int value = 0;
        if ( map != null ) {
            Object o = map.get(name);
            if ( o != null ) {
                value = otoi(o);
            }
        }
        return value;
    }

    public static int otoi(Object o) {

        int val = 0;
        if ( o != null ) {
            // Only Integer is read directly. Other numbers go through toString(), e.g. 2.7 becomes
            // "2.7", then 2.
            if ( o instanceof Integer )
                val = ((Integer)o).intValue();
            else
                val = atoi(o.toString());
        }
        return val;
    }

    public static int atoi(String s) {

        int i = 0;

        if ( s != null && s.length() > 0 ) {
            try {
                // ignore floating point digits since they make
                // parseInt fail
                int dotIndex = s.indexOf('.');
                // Requires dotIndex > 0, so ".5" is kept whole, fails to parse and gives 0. "-3.9"
                // gives -3.
                if ( dotIndex > 0 ) {
                    s = s.substring(0, dotIndex);
                }
                // Text that does not parse, or is outside the int range, gives 0.
                i = Integer.parseInt(s);
            }
            catch (NumberFormatException ignore) {}
        }

        return i;
    }

}
