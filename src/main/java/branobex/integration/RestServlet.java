/*
 * Abstract base for REST-style servlets. init reads the noAuthentication flag, and service
 * authenticates every request before dispatching; a "method" parameter can also route a request to
 * doPut or doDelete. Each two-argument do{verb} wrapper splits the part of the path after the
 * servlet mapping into decoded segments. It then passes them to a three-argument hook, which
 * subclasses override and which answers 405 by default. Subclasses must supply
 * performAuthentication and can narrow shouldAuthenticate. The static sendResponse and its send*
 * wrappers write plain-text status replies, and further helpers split lists, pick path segments
 * and read the request body.
 */
package branobex.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base servlet for RPC support.
 *
 */
public abstract class RestServlet extends HttpServlet {

    ////////////////////////////////////////////////////////////////////////
    //
    // Member Variables
    //
    ////////////////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(RestServlet.class);

    /**
     * Context parameter telling us that we're allowing limited
     * access with no authentication.  This is useful for testing.
     */
    private static final String SERVLET_PARAM_NO_AUTHN = "noAuthentication";
    
    /**
     * True if we allow this request to go through without authentication.
     */
    private boolean _noAuthentication;
        
    ////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    ////////////////////////////////////////////////////////////////////////
    
    public RestServlet() {
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Initialization
    //
    ////////////////////////////////////////////////////////////////////////

    public void init(ServletConfig config) throws javax.servlet.ServletException {

        // Lets HttpServlet keep the config, so that getServletConfig and the other base-class
        // accessors work for subclasses.
        super.init(config);

        String noAuthn = 
            config.getInitParameter(SERVLET_PARAM_NO_AUTHN);
        // Only the text "true", in any letter case, turns authentication off; a missing parameter
        // gives null and leaves it on.
        _noAuthentication = ("true".equalsIgnoreCase(noAuthn));

    }
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Servlet Execution
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Override of service to handle "method" tunneling.
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException
    {
        // Authentication comes before any dispatch, so an unauthenticated request never reaches a
        // do{verb} method, whether or not it is tunneled.
        try {
            if (! authenticate(request, response)) {
                // Authentication failed, error response already populated
                return;
            }
        } catch (Exception e) {
            // Exceptions from shouldAuthenticate, performAuthentication or writing the 401 are
            // wrapped so the container treats them as servlet failures. Credential lookup failures
            // are handled inside authenticate and never get here.
            throw new ServletException(e);
        }

        // Tunneling: a query or form parameter of exactly "delete" or "put" (lowercase) overrides
        // the real verb, so POST /rpc/role/r1?method=delete reaches doDelete. Any other value, or
        // no value, falls through to normal dispatch.
        String override = request.getParameter("method");
        if ("delete".equals(override)) {
            doDelete(request, response);
        }
        else if ("put".equals(override)) {
            doPut(request, response);
        }
        else {
            // HttpServlet.service dispatches on the actual request verb to doGet, doPost and the
            // others.
            super.service(request, response);
        }
    }

    /**
     * Interrogate the request and figure out whether this
     * is from an authenticated user.  If so, grab the user, password, and 
     * authenticator values.
     */
    private boolean authenticate(HttpServletRequest req, HttpServletResponse resp) 
        throws Exception {

        // The servlet-wide flag wins; when it is set, the per-request shouldAuthenticate hook is
        // not even called.
        boolean shouldAuthenticate = (!_noAuthentication && shouldAuthenticate(req));

        if (shouldAuthenticate) {
            String[] credentials = null;
            try {
                // Any failure to extract credentials surfaces as an exception here and is turned
                // into a 401 instead of propagating.
                credentials = getCredentials(req);
            }
            catch (Exception e) {
                sendUnauthorized(resp,
                        "Username and/or password was not found in HTTP request header " +
                        "or parameters.");
                return false;
            }

            // The credential array is read as the user at index 0 and the password at index 1.
            String user = credentials[0];
            String password = credentials[1];
            boolean authenticated = performAuthentication(user, password);
            if (!authenticated) {
                // sendUnauthorized has already written the 401 with its Basic challenge, so the
                // caller only has to stop processing.
                sendUnauthorized(resp, "User is unauthorized to access: " + req.getRequestURI());
                return false;
            }
        }

        // Reached both when authentication was skipped and when it succeeded.
        return true;
    }

    /**
     * Get the username/password combination for the given request.
     */
    protected String[] getCredentials(HttpServletRequest req) throws Exception {
        // All three sources are passed on, any of them possibly null, and AuthenticationUtil
        // builds the user/password pair from them.
        String authHeader = req.getHeader(ApacheHttpClient.AUTHORIZATION);
        String user = req.getParameter(AuthenticationUtil.PARAM_AUTHN_USER);
        String pass = req.getParameter(AuthenticationUtil.PARAM_AUTHN_PASSWORD);

        return AuthenticationUtil.getCredentials(authHeader, user, pass);
    }

    /**
     * Returns true if the request should be authenticated. This will always
     * return true unless overridden.
     */
    protected boolean shouldAuthenticate(HttpServletRequest req) throws Exception {
        return true;
    }

    /**
     * Sub-classes must provide an implementation so that we know whether this
     * request is from an authorized client.
     *
     * @param  authenticationUser  Optional username if user is authenticating.
     * @param  authenticationPassword  Optional password if user is
     *                                 authenticating.
     *
     * @return True if authorized, false if not.
     */
    protected abstract boolean performAuthentication(String authenticationUser,
            String authenticationPassword)
        throws Exception;

    public static void sendResponse(HttpServletResponse response,
                                    int code, String content)
        throws java.io.IOException {
        // A null content type makes the four-argument form default to text/plain.
        sendResponse(response, code, content, null);
    }

    /**
     * Sets the status, the content type with a UTF-8 charset and the content length, then writes
     * the content through the response writer. A 401 also gets a Basic WWW-Authenticate challenge
     * so that clients can prompt for credentials.
     */
    public static void sendResponse(HttpServletResponse response,
                                    int code, String content,
                                    String contentType)
        throws java.io.IOException {

        response.setStatus(code);
        contentType = (contentType != null) ? contentType : "text/plain";
        // The charset has to be set before getWriter is called for the writer to encode in UTF-8.
        response.setContentType(contentType + "; charset=UTF-8");

        if (code == HttpServletResponse.SC_UNAUTHORIZED)
            response.setHeader("WWW-Authenticate", "Basic realm=\"IdentityIQ\"");

        if (content != null) {
            // The length is counted in UTF-8 bytes, not characters: "héllo" has 5 characters but 6
            // bytes.
            byte[] bytes = content.getBytes("UTF-8");
            response.setContentLength(bytes.length);
        }
        else {
            response.setContentLength(0);
        }
        // The writer is fetched only after every header is set, because headers can no longer
        // change once output is committed.
        PrintWriter out = response.getWriter();
        out.println(content);
        out.flush();
    }

    /**
     * Each send* helper maps one situation to one status code through sendResponse. All of them
     * except sendResult log the content at error level after the response is written.
     */
    public void sendSyntaxError(HttpServletResponse response,
                                String content)
        throws java.io.IOException {

        sendResponse(response, 
                     HttpServletResponse.SC_BAD_REQUEST,
                     content);
        log.error("Bad request: " + content);
    }
    
    public void sendError(HttpServletResponse response,
                          String content)
        throws java.io.IOException {
        sendResponse(response, 
                     HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     content);
        log.error("Internal error: " + content);
    }

    public void sendMethodNotAllowed(HttpServletResponse response,
                                     String content)
        throws java.io.IOException {
        sendResponse(response, 
                     HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                     content);
        log.error("Method not allowed: " + content);
    }

    public void sendResourceNotFound(HttpServletResponse response,
                                     String content)
        throws java.io.IOException {
        sendResponse(response, 
                     HttpServletResponse.SC_NOT_FOUND,
                     content);
        log.error("Not found: " + content);
    }

    public void sendUnauthorized(HttpServletResponse response, String content)
        throws java.io.IOException {
        sendResponse(response,                     
                     HttpServletResponse.SC_UNAUTHORIZED, 
                     content);
        log.error("Unauthorized: " + content);
    }

    public void sendResult(HttpServletResponse response, String content)
        throws java.io.IOException {
        sendResponse(response, 
                     HttpServletResponse.SC_OK,
                     content);
    }

    /**
     * Parse the URL requested and return the path components as 
     * a list of strings.
     *
     * Note that the context path is NOT part of this.  
     * So for the URL /identityiq/rpc/account
     * The servlet will be called as /identityiq/rpc and
     * getPathInfo will return /account.
     *
     * Once we know the URL we then strip off all the components
     * in getPathInfo from the end of the result from getRequestURI.
     * What remains is the bit we need.
     */
    public List parseURL(HttpServletRequest req) throws Exception {

        // The path info serves only to count how many trailing segments to keep. The segment text
        // itself comes from the raw request URI and is URL-decoded below.
        String pathStr = req.getPathInfo();
        String uriStr = req.getRequestURI();

        // this will NOT have an empty element for the leading /
        List pathList = delimToList("/", pathStr, false);
        // Both splits trim segments, and StringTokenizer skips empty tokens, so "//" and a
        // trailing "/" add nothing. When there is no path info, delimToList returns null, the
        // size() call throws, and the do{verb} wrappers report a syntax error.
        List uriList = delimToList("/", uriStr, false);

        // Example: URI /identityiq/rpc/role/a%20b with path info /role/a b gives uriList
        // [identityiq, rpc, role, a%20b] and pathList [role, a b]. start is then 4 - 2 = 2, and
        // the kept segments are [role, a%20b].
        int start = uriList.size() - pathList.size();
        int end = uriList.size();

        // note that the sublist does not have empty elements
        List elements = uriList.subList(start, end);
        
        List decodedElements = new ArrayList();
        if(elements != null){
        	for(int i=0; i<elements.size(); i++){
        		String s = (String)elements.get(i);
        		// Decoding turns %20 and '+' into spaces, so "a%20b" becomes "a b". A malformed
        		// escape makes URLDecoder throw, which the wrappers answer with a 400.
        		s = URLDecoder.decode(s,"UTF-8");
        		decodedElements.add(i, s);        		
        	}
        }
        
        return decodedElements;
    }
         
    /**
     * Splits src at any character of delim and trims each token; a null or empty src gives null,
     * not an empty list. StringTokenizer never yields empty tokens, so filterEmpty only drops
     * tokens that are blank after trimming. For example, "a, ,b" split on "," gives [a, "", b]
     * unfiltered and [a, b] filtered.
     */
    public static List delimToList(String delim, String src, boolean filterEmpty) {

        List list = null;
        if (src != null &&
            src.length() > 0) { 
            list = new ArrayList();
            StringTokenizer st = new StringTokenizer(src, delim);
            while (st.hasMoreElements()) {
                String tok = st.nextToken().trim();
                if (!filterEmpty || tok.length() > 0)
                    list.add(tok);
            }
        }
        return list;
    }

    public static void println(Object o) {
        System.out.println(o);
    }

    /**
     * Returns the element at index as a string, or null when the list is null, too short or holds
     * null there; path [role, r1] with index 2 gives null.
     */
    public String getPath(List path, int index) {
        String value = null;
        if (path != null && 
            path.size() > index) {
            Object o = path.get(index);
            if (o != null)
                value = o.toString();
        }
        return value;
    }

    // convert a URL query argument into a string list
    public List getListArgument(HttpServletRequest req, String name) {
        // Splits a comma-separated query value, so roles=a, b,,c gives [a, b, c]; a missing
        // parameter gives null.
        String value = req.getParameter(name);
        return delimToList(",", value, true);
    }

    //
    // Stuff post data
    //

	public String getPost(HttpServletRequest req) throws Exception {

        String post = null;
        // getContentLength returns -1 when the length is unknown, so such bodies return null, as
        // empty ones do.
        int length = req.getContentLength();
        if (length > 0) {
            boolean doInputStream = false; // doesn't work?
            if (doInputStream) {
                req.setCharacterEncoding("UTF-8");
                byte[] bytes = new byte[length];
                ServletInputStream is = req.getInputStream();
                int read = 0;
                while (read < length) {
                    int remaining = length - read;
                    int n = is.readLine(bytes, read, remaining);
                    if (n < 0)
                        throw new Exception("input stream underflow");
                    read += n;
                }
                post = new String(bytes, "UTF-8");
            }
            else {
                StringBuffer sb = new StringBuffer();
                // The encoding must be set before getReader is called, or the reader decodes with
                // the container default.
                req.setCharacterEncoding("UTF-8");
                BufferedReader reader = req.getReader();
                char[] chars = new char[4096];
                int n;
                // Reads 4096-character chunks until end of stream, appending only the n characters
                // actually read each time.
                while ((n = reader.read(chars)) != -1)
                    sb.append(chars, 0, n);
                post = sb.toString();
            }
        }

        return post;
    }

    //
    // Default do{verb} methods, these are usually overridden by sub-classes
    //

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        List path = null;
        try {
            // When parsing fails, path stays null, so no handler runs after the 400 has been sent.
            path = parseURL(req);
        } catch (Throwable t) {
            // consider logging
            sendSyntaxError(res, "Syntax error in URI");
        }

        // An empty segment list, as for a request to the bare servlet path "/", skips the handler;
        // no response body is written here.
        if (path != null && path.size() > 0) {
            try {
                doGet(req, res, path);
            } catch (Throwable t) {
                log.error("Exception in doGet(): " + t, t);
                // Any throwable from a handler becomes a 500 whose body is its toString, for
                // example "java.lang.Exception: not implemented".
                sendError(res, t.toString());
            }
        }
    }

    public void doGet(HttpServletRequest req,  HttpServletResponse res,
                      List path) throws Exception {
        // Default for resources without GET. Subclasses override this three-argument form rather
        // than the wrapper, so they get parsing and error handling for free.
        sendMethodNotAllowed(res, "Resource does not support GET");
    }

    /**
     * Same parse-then-delegate flow as doGet, routing to the three-argument doPost.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        List path = null;
        try {
            path = parseURL(req);
        } catch (Throwable t) {
            // consider logging
            sendSyntaxError(res, "Syntax error in URI");
        }

        if (path != null && path.size() > 0) {
            try {
                doPost(req, res, path);
            } catch (Throwable t) {
                log.error("Exception in doPost(): " + t, t);
                sendError(res, t.toString());
            }
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res,
                       List path) throws Exception {
        // Default 405 for resources that do not accept POST.
        sendMethodNotAllowed(res, "Resource does not support POST");
    }

    /**
     * Same flow as doGet. service also routes here when method=put tunnels a request sent with
     * another verb.
     */
    public void doPut(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        List path = null;
        try {
            path = parseURL(req);
        } catch (Throwable t) {
            // consider logging
            sendSyntaxError(res, "Syntax error in URI");
        }

        if (path != null && path.size() > 0) {
            try {
                doPut(req, res, path);
            } catch (Throwable t) {
                log.error("Exception in doPut(): " + t, t);
                sendError(res, t.toString());
            }
        }
    }

    public void doPut(HttpServletRequest req, HttpServletResponse res,
                      List path) throws Exception {
        // Default 405 for resources that do not accept PUT.
        sendMethodNotAllowed(res, "Resource does not support PUT");
    }

    /**
     * Same flow as doGet. service also routes here when method=delete tunnels a request sent with
     * another verb.
     */
    public void doDelete(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        List path = null;
        try {
            path = parseURL(req);
        } catch (Throwable t) {
            // consider logging
            sendSyntaxError(res, "Syntax error in URI");
        }

        if (path != null && path.size() > 0) {
            try {
                doDelete(req, res, path);
            } catch (Throwable t) {
                log.error("Exception in doDelete(): " + t, t);
                sendError(res, t.toString());
            }
        }
    }

    public void doDelete(HttpServletRequest req, HttpServletResponse res,
                         List path) throws Exception {
        // Default 405 for resources that do not accept DELETE.
        sendMethodNotAllowed(res, "Resource does not support DELETE");
    }
}
