/*
 * Builds request URLs from a configured base URL, sends them through a wrapped HttpClient and
 * turns JSON response bodies into objects with JsonUtil. configure() must run before any request
 * method or addHeader, because it creates the HttpClient and the StringBuffer that formatUrl
 * reuses; the no-argument constructor leaves both null. Each request method either parses the body
 * of a 200 response or hands the status to throwHttpException, which raises
 * ConnectionProblemException with the status and body. Only get(Map) treats 204 as a success,
 * returning null.
 */
package branobex.integration;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A client that can call REST interfaces.
 *
 */
public class RestClient  {

  /**
   * Raised by throwHttpException for any non-200 status; RemoteIntegration.provision catches it
   * and reports a retry result.
   */
  public static class ConnectionProblemException extends Exception {
      private int _status;
      private String _error;
      ConnectionProblemException () {}
      ConnectionProblemException(String msg) {
          super(msg);
      }
      /**
       * Only this constructor records a status and error text; the other two leave status at 0 and
       * error null.
       */
      ConnectionProblemException(String msg,int statusCode) {
          super(msg);
          _status = statusCode;
          _error = msg;
      }
      public int getStatus() {
          return _status;
      }
      public String getError() {
          return _error;
      }
  }

    //////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////

    /**
     * Argument names used in configure().
     */
    public static final String ARG_URL = "url";
    /**
     * Optional keys; getString stores any value's toString(), so an Integer 30 under
     * timeoutInSeconds reaches setup as "30".
     */
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";    
    public static final String ARG_TIMEOUT = "timeoutInSeconds";

    public static final String NATIVE_ID = "nativeId";

    //////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(RestClient.class);

    /**
     * Passed in the configure method.
     */
    protected String _baseUrl;

    /**
     * The wrapped HTTP client.
     */
    protected HttpClient _client;

    /**
     * A StringBuffer we reuse for constructing URLs.
     */
    protected StringBuffer _builder;

    //////////////////////////////////////////////////////////////
    //
    // Object Methods
    //
    //////////////////////////////////////////////////////////////

    /**
     * Configuration is deferred until configure() is called.
     */
    public RestClient() {
    }

    /**
     * Construct a rest client.
     */
    public RestClient(Map args)
        throws Exception 
    {
        // A null map leaves the client unconfigured, just like the no-argument constructor.
        if ( args != null )
            configure(args);
    }

    //////////////////////////////////////////////////////////////
    //
    // Methods
    //
    //////////////////////////////////////////////////////////////

    /**
     * Configure the HTTP client and establish the base URL
     * The argument keys are the public constants.
     */
    public void configure(Map args)
        throws Exception 
    {

        if ( args == null ) 
            throw new Exception("Missing argumenets");

        // must have a URL
        _baseUrl = getString(args, ARG_URL);
        // The URL is the only required key; username, password and timeout may all be null.
        if ( _baseUrl == null ) 
            throw new Exception("Missing base URL");

        // Each configure call replaces the buffer and the client, so headers must be added with
        // addHeader after configure, against the current client object.
        _builder = new StringBuffer();
        _client = new ApacheHttpClient();
        String username = getString(args,ARG_USERNAME);
        String password = getString(args,ARG_PASSWORD);
        String timeoutInSeconds = getString(args, ARG_TIMEOUT);

        // The HTTPS flag and port both come from the base URL; the whole args map is also passed
        // on so setup can read further keys.
        _client.setup(checkHttpsUrl(_baseUrl), getPort(_baseUrl), username, password, timeoutInSeconds, args);
    }

    /**
     * Delegates to the wrapped client, so this throws a NullPointerException if configure has not
     * run.
     */
    public void addHeader(String name, String value) {
        _client.addHeader(name,value);
    }

    /**
     * Returns null for a null map, a missing key or a null value.
     */
    private String getString(Map map, String key) {
        String value = null;
        if ( map != null ) {
            Object o = map.get(key);
            if ( o != null )
                value = o.toString();
        }
        return value;
    }

    private boolean checkHttpsUrl(String url) { 
        return (url.startsWith("https") || url.startsWith("HTTPS"));
    }
    private int getPort(String url) throws MalformedURLException
    {
        URL checkurl = new URL(url);
        int port = checkurl.getPort();
        if (port < 0) {
            if (checkHttpsUrl(url))
                port = 443;
            else
                port = 80;
        }
        log.debug("Port " + port);
        return port;
    }

    private String formatUrl(String resource, String identity, 
                             String arg, String value) {

        // Clearing the shared buffer first keeps text from the previous URL out of this one; the
        // returned String is a separate snapshot.
        _builder.setLength(0);

        if ( _baseUrl != null )
            _builder.append(_baseUrl);

        if (!_baseUrl.endsWith("/")) {
            _builder.append("/");
        }
        _builder.append(resource);

        if ( identity != null ) {
            _builder.append("/");
            try {
                _builder.append(URLEncoder.encode(identity, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("Using native encoding as UTF-8 is not supported ");
                _builder.append(URLEncoder.encode(identity));
            }
        }

        if ( arg != null && value != null ) {
            _builder.append("?");
            _builder.append(arg);
            _builder.append("=");
            try {
                _builder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info("Using native encoding as UTF-8 is not supported ");
                _builder.append(URLEncoder.encode(identity));
            }
        }

        return _builder.toString();
    }

    /**
     * Always throws. Only 404, 408 and 503 get a reason phrase; a 500 with body "oops" becomes
     * "500 : oops".
     */
    private void throwHttpException(int status) 
        throws ConnectionProblemException
    {
        String info = "";
        if (status == 404) {
            info = "Not Found";
        } else if (status == 408) {
            info = "Request Timeout";
        } else if (status == 503) {
            info = "Service Unavailable";
        }
        // The body is read from the wrapped client after the failed call, so the server's error
        // text is carried into the exception message.
        String body = _client.getBody();
        String errorMessage = itoa(status) + " " + info +  ": " + body;
        throw new ConnectionProblemException(errorMessage,status);         
    }

    public static String itoa(int i) {
        return new Integer(i).toString();
    }

    //////////////////////////////////////////////////////////////
    //
    // Request Methods
    //
    // A status other than 200 results in a ConnectionProblemException.
    //
    //////////////////////////////////////////////////////////////

    public Object get(String resource) 
        throws Exception 
    {
        return get(resource, null, null, null);
    }

    /**
     * Requests the base URL itself with no resource path, and is the only GET that treats 204 No
     * Content as success, returning null.
     */
    public Object get(Map headers) 
        throws Exception 
    {
        Object response = null;

        log.info("Getting: " + _baseUrl);

        int status = _client.get(_baseUrl, headers);
        if ( status == 204 ) {
            // no content is represented as a success, but a null value
            log.debug("No data found for request" + _baseUrl);
        }
        else
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    public Object get(String resource, String identity) 
        throws Exception 
    {
        return get(resource, identity, null, null);
    }


    /**
     * The parsed result may be a List, a Map or another JSON value; callers such as
     * RemoteIntegration check its type themselves.
     */
    public Object get(String resource, String identity, 
                      String arg, String value) 
        throws Exception 
    {
        Object response = null;

        String url = formatUrl(resource, identity, arg, value);
        log.info("Getting: " + url);

        int status = _client.get(url);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }
    
    /**
     * Special version of get that returns the raw response body.
     * Throws exceptions if a status code other than 200 is returned.
     */
    public String getRaw(String resource, String identity, String arg, String value)
        throws Exception
    {
        String body = null;        
        String url = formatUrl(resource, identity, arg, value);
        log.info("Getting: " + url);
        int status = _client.get(url);
        
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            body = _client.getBody();
        }
        return body;
    }

    /**
     * Takes a complete URL rather than a resource name and sends the body string as given, without
     * JSON rendering; only the response is parsed.
     */
    public Object put(String url, String body) 
        throws Exception 
    {
        log.info("Getting: " + url);

        Object response = null;
        int status = _client.put(url, body);
        if ( status != 200 )
            throwHttpException(status);
        else {
            String resBody = _client.getBody();
            response = JsonUtil.parse(resBody);
        }

        return response;
    }
    
    
    public Object put(String url, String body, Map headers) 
        throws Exception 
    {
        log.info("Getting: " + url);

        Object response = null;
        int status = _client.put(url, body, headers);
        if ( status != 200 )
            throwHttpException(status);
        else {
            String resBody = _client.getBody();
            response = JsonUtil.parse(resBody);
        }

        return response;
    }

    public Object post(String resource, Object payload) 
        throws Exception 
    {
        return post(resource, null, null, null, payload);
    }


    /**
     * Posts to the base URL with no resource path; the payload is rendered to JSON before sending.
     */
    public Object post(Object payload, Map headers) 
        throws Exception 
    {
        Object response = null;

        String json = JsonUtil.render(payload);
        log.info("Posting: " + _baseUrl);
        log.info("Posting: " + json);

        int status = _client.post(_baseUrl, json, headers);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }


    public Object post(String resource, String identity, Object payload) 
        throws Exception 
    {
        return post(resource, identity, null, null, payload);
    }


    /**
     * Every shorter post overload funnels into this one with null identity, arg or value as
     * needed.
     */
    public Object post(String resource, String identity, 
                       String arg, String value,
                       Object payload) 
        throws Exception 
    {
        Object response = null;

        String url = formatUrl(resource, identity, arg, value);
        String json = JsonUtil.render(payload);
        log.info("Posting: " + url);
        log.info("Posting: " + json);

        int status = _client.post(url, json);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    public Object delete(String resource) 
        throws Exception 
    {
        return delete(resource, null);
    }

    public Object delete(String resource, String identity)
        throws Exception 
    {
        Object response = null;

        // sent as a GET with method=delete
        String url = formatUrl(resource, identity, "method", "delete");
        log.info("Getting: " + url);

        // Uses HTTP GET, so the server must act on the method=delete query parameter for the
        // deletion to happen.
        int status = _client.get(url);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    /**
     * Unlike delete(String, String), this issues a real DELETE through the client, yet still
     * appends method=delete when a resource is given. A null resource targets the base URL, and
     * identity is then ignored.
     */
    public Object delete(String resource, String identity, Map headers) 
            throws Exception
    {
        Object response = null;
        String url = null;

        if (resource != null) {
            url = formatUrl(resource, identity, "method", "delete");
        } else {
            url = _baseUrl;
        }
        log.info("Getting: " + url);

        int status = _client.delete(url, headers);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }

    /**
     * Same URL choice as the three-argument delete, with the payload handed to the client
     * alongside the headers.
     */
    public Object delete(String resource, String identity, Map headers, 
                         Object payLoad) 
        throws Exception
    {
        Object response = null;
        String url = null;

        if (resource != null) {
            url = formatUrl(resource, identity, "method", "delete");
        } else {
            url = _baseUrl;
        }
        log.info("Getting: " + url);

        int status = _client.delete(url, headers, payLoad);
        if ( status != 200 ) {
            throwHttpException(status);
        }
        else {
            String body = _client.getBody();
            response = JsonUtil.parse(body);
        }

        return response;
    }
}
