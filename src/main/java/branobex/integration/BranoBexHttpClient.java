package branobex.integration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A simple HTTP client.
 * Handles GET, POST, PUT and DELETE requests.  HTTPS is not supported.
 * POST requires either fixed data, or a map containing URL encoded form data.
 */

public class BranoBexHttpClient implements HttpClient {

    /**
     * Cookie domain used if the domain is not specified.
     */
    private static final String DEFAULT_DOMAIN = "*default*";
    
    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    // 
    //////////////////////////////////////////////////////////////////////

    public int _MAX_WAIT = 10000;

    boolean _trace;

    Map _cookies = new HashMap();

    byte[] _buffer = new byte[4096];
    byte[] _header = new byte[16384];
    int _headerOffset;
    byte[] _body;

    int _status;
    Map _headers;

    /**
     * Headers sent with every request.
     */
    Map _requestHeaders;

    String _authName;
    String _authPassword;
    String _authorization;

    /**
     * True to follow relocation headers.
     */
    boolean _followRedirects = true;

    /**
     * For some authenticators make us look like IE.
     */
    boolean _simulateIE;

    //////////////////////////////////////////////////////////////////////
    //
    // Initialization
    // 
    //////////////////////////////////////////////////////////////////////

    public void setup(boolean useSSL, int port, String username, String password,
                      String timeoutInSeconds, Map options) {

        // Only plain HTTP is handled here.
        if (useSSL)
            throw new UnsupportedOperationException("Not so fast!  No SSL support here - try the Apache HTTP client instead.");

        if (null != username)
            setAuthentication(username, password);

        // convert the response wait timeout to milliseconds
        if ( null != timeoutInSeconds ) {
            // The timeout is given in seconds, so "30" becomes 30000 ms. Non-numeric text throws
            // NumberFormatException.
            setMaxWait(Integer.parseInt(timeoutInSeconds) * 1000);
        }  
    }

    public void setTrace(boolean v) {
        _trace = v;
    }

    public void setSimulateIE(boolean v) {
        _simulateIE = v;
    }

    public void reset() {
        // Cookies with an expires field, and the shared request headers, survive a reset.
        clearSessionCookies();
        clearAuthentication();
    }

    public void setFollowRedirects(boolean b) {
        _followRedirects = b;
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Conversions
    // 
    //////////////////////////////////////////////////////////////////////

    public static String itoa(int i) {
        return Integer.toString(i);
    }

    /**
     * Returns 0 for null, empty or non-numeric text, never throwing.
     */
    public static int atoi(String s) {
        int i = 0;
        if (s != null && s.length() > 0) {
            try {
                i = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {}
        }
        return i;
    }

    public static List delimToList(String delim, String src, boolean filterEmpty) {
        List list = new ArrayList();
        if (src != null) {
            // StringTokenizer already drops empty tokens between adjacent delimiters, so
            // filterEmpty only removes tokens that are blank after trim.
            StringTokenizer st = new StringTokenizer(src, delim);
            while (st.hasMoreElements()) {
                String tok = st.nextToken().trim();
                if (!filterEmpty || tok.length() > 0)
                    list.add(tok);
            }
        }
        return list;
    }

    public void clearAuthentication() {
        _authName = null;
        _authPassword = null;
        _authorization = null;
    }

    public void setAuthentication(String name, String password) {
        _authName = name;
        _authPassword = password;
        _authorization = encryptCredentials(name, password);
    }

    public String encryptCredentials(String name, String pass) {
        // The pair is encoded with the platform default charset.
        String np = name + ":" + pass;
        return Base64.encodeBytes(np.getBytes(), 8);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Response
    // 
    //////////////////////////////////////////////////////////////////////

    public int getStatus() {
        return _status;
    }

    public byte[] getBodyBytes() {
        return _body;
    }

    public String getBody() {
        // Decoded with the platform default charset.
        return (_body != null) ? new String(_body) : null;
    }

    /*
     * (non-Javadoc)
     * @see branobex.integration.HttpClient#getResponseHeaders()
     */
    public Map getResponseHeaders()
    {
    	// Response headers are available through getHeader and getSingleHeader instead.
    	throw new UnsupportedOperationException();
    }
    
    public Object getHeader(String name) {
        return (_headers == null) ? null : _headers.get(name);
    }

    public void dumpHeaders() {
        if (_headers != null) {
            println("HTTP Headers:");
            Iterator it = _headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                String value = (String)entry.getValue();
                println(name + " = " + value);
            }
        }
    }

    public String getSingleHeader(String name) {

        String value = null;
        if (_headers != null) {
            Object o = _headers.get(name);
            if (o == null)
                o = _headers.get(name.toLowerCase());
            if (o != null) {
                // Repeated headers are stored as a List and give null here.
                if (o instanceof String)
                    value = (String)o;
            }
        }
        return value;
    }

    private void resetResponse() {

        _body = null;
        _status = 0;
        _headers = null;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Request
    // 
    //////////////////////////////////////////////////////////////////////

    public int get(String path) throws IOException,Exception {
	    
	    return request(path, "GET", false, null, null);

    }
    
    public int get(String path, Map header) throws IOException,Exception {
	    
	    return request(path, "GET", false, null, header);

    }

    public int post(String path, String data) throws IOException,Exception {

        return request(path, "POST", false, data, null);
    }

    public int post(String path, String data, Map header) throws IOException,Exception {

        return request(path, "POST", false, data, header);
    }

    public int post(String path, Map data) throws IOException,Exception {

        String sdata = serializePost(data);
        return request(path, "POST", true, sdata, null);
    }

    public int put(String path, String data) throws IOException,Exception {

        return request(path, "PUT", false, data, null);
    }

    public int put(String path,String data, Map header) throws IOException,Exception {

        return request(path, "PUT", false, data, header);
    }

    public int delete(String path) throws IOException,Exception {

        return request(path, "DELETE", false, null, null);
    }

    public int delete(String url, Map headers) throws Exception{
    	return request(url, "DELETE", false, null, headers);
    }
    
    public int delete(String url, Map headers, Object payLoad) throws Exception{
    	return request(url, "DELETE", false, null, headers);
    }
    

    private String serializePost(Map data) {

        // A null map yields null, so the POST goes out with no body and no Content-type or
        // Content-length.
        String s = null;
        if (data != null) {
            StringBuffer b = new StringBuffer();
            boolean first = true;
            Iterator i = data.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String name = entry.getKey().toString();
                Object value = entry.getValue();

                // this has to deal with both single values and lists
                first = addPost(b, name, value, first);
            }
            s = b.toString();
        }
        return s;
    }

    private int request(String path, String method, boolean form, String data, Map headers)
        throws IOException,Exception {

        int status = 0;
        URL url = new URL(path);
        
        // follow redirects, but limit to some max?
        while (true) {

            // first request is to the initial url
            status = sendRequest(url, method, form, data, headers);
            // Each 3xx response starts another request. The loop ends only on a non-3xx status,
            // when redirects are turned off, or on an exception.
            if (status < 300 || status >= 400) break;

            if (!_followRedirects) break;

            String relo = getSingleHeader("Location");
            if (relo == null)
                relo = getSingleHeader("location");

            // A 3xx without a Location, such as a 304, throws here while redirects are followed.
            if (relo == null || relo.length() == 0)
                throw new Exception("Empty relocation address");
            
            // new style relative locations
            if (!relo.startsWith("http:"))
                relo = "http://" + url.getHost() + relo;
            
            if (_trace)
                println("HttpClient: Relocating from " + path + " to " + relo);
            
            // update for the next request
            path = relo;
            // If the new URL names no port, the previous URL's port is kept. For example, a
            // relative Location from localhost:8080 stays on 8080.
            int port = url.getPort();
            url = new URL(path);
            if (url.getPort() <= 0) {
                url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
            }
            
            // make the following requests GETs
            method = "GET";
            // Redirects are always sent as GET with no body, but the form flag and per-call
            // headers are kept.
            data = null;
        }
        return status;
    }

    private int sendRequest(URL url, String method, boolean form, String postData, Map headers)
        throws IOException,Exception {

        int response = 0;

        // Cleared first so that a failed request never leaves the previous response's status,
        // headers or body in place.
        resetResponse();

        String host = url.getHost();
        int port = url.getPort();
        if (port < 0) port = 80;

        StringBuffer b = new StringBuffer();

        b.append(method);
        b.append(" ");
        // file becomes "/everything/else/path?query"
        b.append(url.getFile());
        b.append(" HTTP/1.1\r\n");
        b.append("Accept: */*\r\n");
        if (_simulateIE)
            b.append("Accept-Encoding: gzip, deflate\r\n");

        if (_simulateIE)
            b.append("User-Agent: Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)\r\n");
        else
            b.append("User-Agent: HttpClient/1.0\r\n");
        b.append("Host: ");
        b.append(url.getHost());
        b.append("\r\n");
        b.append("Connection: Keep-Alive\r\n");
        // Default headers are written first, then the shared headers, then the per-call ones. A
        // map entry with an existing name adds a second line rather than replacing it.
        appendHeaders(b, _requestHeaders);
        appendHeaders(b, headers);

        String domain = getDomain(host);
        String cookies = serializeCookies(domain);
        if (cookies != null) {
            b.append("Cookie: ");
            b.append(cookies);
            b.append("\r\n");
        }

        if (_authorization != null) {
            b.append("Authorization: Basic ");
            b.append(_authorization);
            b.append("\r\n");
        }

        if (postData != null) {

            if (form)
                b.append("Content-type: application/x-www-form-urlencoded\r\n");
            else
                b.append("Content-type: text/plain\r\n");
            
            b.append("Content-length: ");
            // The length is counted in bytes of the platform default charset, the same encoding
            // used to write msg. Both must change together.
            b.append(itoa(postData.getBytes().length));
            b.append("\r\n");
        }
        
        b.append("\r\n");
        if (postData != null) {
            b.append(postData);
        }
        
        String msg = b.toString();

        // The trace masks the encoded credentials wherever they appear in the message.
        if (_trace) {
            println("HttpClient: about to send:");
            println("--------------------------------");
            // keep the credentials out of the trace output
            println((_authorization != null) ? msg.replace(_authorization, "****") : msg);
            println("--------------------------------");
        }

        Socket con = null;
        try {
            if (_trace)
                println("HttpClient: Connecting to " + host + ":" + itoa(port));

            // Each request opens and closes its own socket.
            con = new Socket(host, port);
            
            // disable Nagle's algorithm
            con.setTcpNoDelay(true);

            OutputStream os = con.getOutputStream();
            os.write(msg.getBytes());
            os.flush();

            InputStream is = con.getInputStream();
            getResponse(is);

            // Cookies are taken only after the full response is read. A malformed Set-Cookie
            // throws from here, leaving the status, headers and body of that response set.
            plantCookies(domain);
        }
        finally {
            if (con != null) {
                try {
                    con.close();
                }
                catch (IOException e) {
                    println("HttpClient: Exception closing socket: " + e.toString());
                }
            }
        }
        return _status;
    }

    private void appendHeaders(StringBuffer b, Map headers) {
        if (headers != null) {
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                b.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
        }
    }

    public String getDomain(String host) {
        
        String domain = null;
        
        // keep the last two labels of the host, including the leading dot,
        // hosts with fewer labels are used as is
        int p1 = host.lastIndexOf('.');
        if (p1 < 0)
            domain = host;
        else {
            int p2 = host.lastIndexOf('.', p1 - 1);
            if (p2 < 0)
                domain = host;
            else
                domain = host.substring(p2);
        }
        return domain;
    }

    private boolean addPost(StringBuffer b, String name, Object value, boolean first) {

        if (value instanceof List) {
            List l = (List)value;
            int max = l.size();
            // An empty list still sends the name, as "name=".
            if (max == 0) {
                first = addPost(b, name, "", first);
            }
            else {
                for (int i = 0 ; i < max ; i++)
                    first = addPost(b, name, l.get(i), first);
            }
        }
        else {
            // Names and values are appended as given, with no URL encoding. The caller must pass
            // encoded text. For example, {a=[1,2], b=x} gives "a=1&a=2&b=x", in the map's
            // iteration order.
            if (!first) b.append("&");
            b.append(name);
            b.append("="); 
            b.append(value);
            first = false;
        }
        return first;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Response 
    // 
    //////////////////////////////////////////////////////////////////////

    private void getResponse(InputStream in) throws IOException,Exception {

        // bytes in the body that we're expecting, after we've received all 
        // the header parameters, this should be the content-length value
        boolean headerReceived = false;
        int bodyOffset = 0;
        int contentLength = 0;

        // _header is refilled from offset 0 for each response. Its 16384 bytes bound the whole
        // header block: a longer block makes the System.arraycopy into it throw
        // IndexOutOfBoundsException before the end is found.
        _headerOffset = 0;

        boolean stop = false;
        while (!stop) {

            // loop variables
            // bytes in the current buffer
            int available = in.available();
            // new body bytes received
            int newBodyBytes = 0;
            int newBodyOffset = 0;

            int wait = 0;
            // Polls available() every 100 ms. The wait counter restarts for every chunk, so
            // _MAX_WAIT limits each gap between chunks, not the whole response. With 10000 the
            // exception comes after 101 sleeps, about 10.1 s.
            while (available == 0) {
                if (wait > _MAX_WAIT)
                    throw new Exception("Timeout waiting for response");
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {}
                    wait += 100;
                }
                available = in.available();
            }

            int readsize = available;
            // A read never exceeds the 4096-byte _buffer.
            if (available > _buffer.length)
                readsize = _buffer.length;

            // reads what's available
            int size = in.read(_buffer, 0, readsize);

            if (size < 0)
                stop = true;
            else {
                if (_trace) {
                    println("HttpClient: read " + itoa(size) + " bytes");
                    println("----------------------------");
                    println(new String(_buffer, 0, size));
                    println("----------------------------");
                }
                
                if (headerReceived) {
                    // all new bytes are in the body
                    newBodyBytes = size;
                }
                else {
                    // still inside headers

                    // if the response starts with a "100 Continue" block,
                    // skip it and read the real headers after it

                    int readOffset = 0;
                    // Only the first chunk of a response is checked, and findPattern trims the
                    // 32-byte window by the 12-byte pattern, so the text must start within the
                    // first 20 bytes.
                    if (_headerOffset == 0 &&
                        findPattern(_buffer, "100 Continue", 0, 32) != -1) {

                        if (_trace)
                            println("HttpClient: Skipping 100 Continue header");

                        int psn = findHeaderEnd(_buffer, size);
                        if (psn <= 0)
                            throw new Exception("Confusion");
                        
                        // skip to the end of the header and start again
                        readOffset = psn + 1;
                        size -= readOffset;
                    }

                    // keep accumulating header until we see the end
                    System.arraycopy(_buffer, readOffset, _header, _headerOffset, size);
                    _headerOffset += size;
                    int psn = findHeaderEnd(_header, _headerOffset);
                    // Worked example: a single 21-byte read of "HTTP/1.1 200 OK\r\n\r\nab" gives
                    // psn = 18, the final '\n'. That makes newBodyBytes = 21 - 18 - 1 = 2 and
                    // newBodyOffset = 21 - 2 = 19, and _headerOffset is cut to 19 so parseHeaders
                    // sees only the header block.
                    if (psn > 0) {
                        // we found the end of the headers, every byte beyond this
                        // but not including the final \r\n is a body byte
                        newBodyBytes = _headerOffset - psn - 1;
                        // offset of the body bytes within the read buffer
                        newBodyOffset = size - newBodyBytes;
                        _headerOffset = psn + 1;
                        headerReceived = true;

                        // note that content length may not be present!
                        contentLength = parseHeaders();

                        // if we are in a redirection, don't bother reading, we won't use it
                        if ((_status >= 300) && (_status < 400)) {
                            // Redirect bodies are not read, but the code below still runs and may
                            // record bytes that arrived with the header.
                            stop = true;
                        }

                        // if 100 continue was seen, don't honor content length
                        // if content length was missing, then assume the content
                        // is the remainder, either until the end of the buffer
                        // or for HTML content, it goes to the end of the message, we'll 
                        // look for the </body> token to set the limit
                        if ( _status != 100 ) {
                            if ( contentLength == 0 ) {
                                // atoi turns a missing or unparsable Content-Length into 0, so
                                // both cases take this branch.
                                contentLength = newBodyBytes;
                                String type = null;
                                if (_headers != null) 
                                  type = (String) _headers.get("Content-Type");
                                // HTML without a length gets a 1 MB first allocation. Reading then
                                // ends only on a closing body/html tag, on reaching that size, or
                                // on an exception.
                                if ((null != type) && type.startsWith("text/html"))
                                    contentLength = 1024 * 1024;

                                if (_trace)
                                    println("HttpClient: no Content-Length, assuming " + contentLength);
                            }
                        }
                    }
                }
            
                if (_trace) {
                    println("HttpClient: cl = " + contentLength + " bo =  " + bodyOffset
                      + " nbb =  " + newBodyBytes + " nbo =  " + newBodyOffset
                      + " sz = " + size);
                }
                
                if (newBodyBytes > 0) {

                    // the body may not arrive in a single buffer, keep
                    // accumulating it, allocating enough for the whole
                    // content length up front when it is known
                    
                    if (_body == null)
                        _body = new byte[(contentLength > newBodyBytes) ? contentLength : newBodyBytes];

                    else if (_body.length < bodyOffset + newBodyBytes) {
                        // more body than allocated, grow the buffer
                        contentLength = contentLength * 2;
                        // Doubling repeats until bodyOffset + newBodyBytes fits. For example, a
                        // 100-byte buffer holding 90 bytes that receives 300 more grows to 400.
                        // Only the bytes already filled are copied over.
                        byte[] newbuf = new byte[_body.length * 2];
                        while (newbuf.length < bodyOffset + newBodyBytes)
                            newbuf = new byte[newbuf.length * 2];
                        System.arraycopy(_body, 0, newbuf, 0, bodyOffset);
                        _body = newbuf;
                        newbuf = null;
                    }

                    System.arraycopy(_buffer, newBodyOffset, _body, bodyOffset, newBodyBytes);
                    bodyOffset += newBodyBytes;

                    // if we didn't see a content length, then we probably need
                    // to watch for something to signal the end

                    //note either 'body' or 'BODY' can be used as a defined tag
                    if ((findPattern(_buffer, "</body>", newBodyOffset, newBodyOffset + newBodyBytes) >= 0) ||
                        (findPattern(_buffer, "</BODY>", newBodyOffset, newBodyOffset + newBodyBytes) >= 0) ||
                        (findPattern(_buffer, "</html>", newBodyOffset, newBodyOffset + newBodyBytes) >= 0) ||
                        (findPattern(_buffer, "</HTML>", newBodyOffset, newBodyOffset + newBodyBytes) >= 0)) {

                        stop = true;
                    }
                }
                
                // Without a Content-Length on a non-HTML response, contentLength equals the body
                // bytes that came with the header chunk, so reading stops right after that chunk.
                // If no body bytes came with it, contentLength is 0, reading stops at once and
                // _body stays null.
                if (headerReceived && bodyOffset >= contentLength)
                    stop = true;

            } // else
        } // while !stop
        
        // if we read less then the content length for some
        // reason, truncate the buffer
        if (_body != null) {
            // The body is trimmed to the bytes actually received, so getBodyBytes().length always
            // equals bodyOffset whatever was preallocated.
            byte[] tmp = new byte[bodyOffset];
            System.arraycopy(_body, 0, tmp, 0, bodyOffset);
            _body = tmp;
        }
    }

    /**
     * Look for the end of the header block in the given buffer.
     * We need to look for \r\n\r\n
     * There may be bytes after the header that are part of
     * the body.
     */
    private int findHeaderEnd(byte[] buffer, int max) {

        // Returns the index of the last '\n' of the first "\r\n\r\n" found, or 0 when none is
        // found. A real match is at least 3, so callers treat 0 as not found.
        int end = 0;
        if (buffer != null) {
            // back up a few spaces from max or we'll have addressing problems
            max -= 3;
            for (int i = 0 ; i < max ; i++) {
                if (buffer[i] == '\r' && buffer[i + 1] == '\n' &&
                    buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
                    end = i + 3;
                    break;
                }
            }
        }
        return end;
    }

    private int findPattern(byte[] buffer, String pattern, int offset, int max) {

        // Returns the index where pattern starts in buffer, or -1. The search starts at offset,
        // and max is reduced by the pattern length before scanning.
        int psn = -1;

        if (buffer != null && pattern != null) {
            byte[] patbytes = pattern.getBytes();
                
            // backup a bit so we don't have to do the buffer overrun all the time
            max -= patbytes.length;

            for (int i = offset ; i < max ; i++) {
                boolean match = true;
                for (int j = 0 ; j < patbytes.length && match ; j++) {
                    if (buffer[i + j] != patbytes[j])
                        match = false;
                }
                if (match) {
                    psn = i;
                    break;
                }
            }
        }
            
        return psn;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Headers
    // 
    //////////////////////////////////////////////////////////////////////

    /**
     * Parse the headers.
     */
    private int parseHeaders() throws Exception {

        String s = new String(_header, 0, _headerOffset);
        if (_trace) {
            println("HttpClient: Parsing headers:");
            println("------------------");
            System.out.print(s);
            println("------------------");
        }

        int contentLength = 0;
        int line = 0;
        int offset = 0;

        while (offset < _headerOffset) {

            int end = findEndOfLine(_header, offset, _headerOffset);
            if (end != 0) {
                if (line == 0)
                    _status = parseStatusLine(_header, offset, end);
                
                else if ((end - offset) > 1) 
                    parseHeaderLine(_header, offset, end);
            
                line++;
                offset = end + 1;
            }
            else
                // no terminal \r\n, must be at the end
                offset = _headerOffset;

        }

        if (_headers != null) {
            // Header names are stored exactly as the server sent them. This lookup, and the
            // Content-Type one in getResponse, match only that spelling.
            String cls = (String)_headers.get("Content-Length");
            if (cls != null)
                contentLength = atoi(cls);
        }
        return contentLength;
    }

    private int findEndOfLine(byte[] buffer, int offset, int max) {

        // Returns the index of the '\n' ending the line, or 0 if no "\r\n" lies between offset and
        // max.
        int end = 0;
        if (buffer != null) {
            for (int i = offset ; i < (max - 1) ; i++) {
                if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                    end = i + 1;
                    break;
                }
            }
        }
        return end;
    }

    /**
     * Parse the first header line.  The line should be in this form:
     * 
     *     HTTP/1.1 200 OK
     *     
     * Only the status code is used.  The words are
     * separated by spaces.
     */
    private int parseStatusLine(byte[] buffer, int offset, int max) 
        throws Exception {

        int status = 0;

        // look for the first space
        int sp1 = -1;
        for (int i = offset ; i < max ; i++) {
            if (buffer[i] == ' ') {
                sp1 = i;
                break;
            }
        }
        if (sp1 < 0)
            throw new Exception("Malformed header 1");

        // look for the next space
        int sp2 = -1;
        for (int i = sp1 + 1 ; i < max ; i++) {
            if (buffer[i] == ' ') {
                sp2 = i;
                break;
            }
        }
        if (sp2 < 0)
            throw new Exception("Malformed header 2");

        // The status is the text between the first two spaces. "HTTP/1.1 200\r\n" with no reason
        // phrase has no second space and throws. Non-numeric text gives 0.
        String s = new String(_header, sp1 + 1, sp2 - sp1 - 1);
        status = atoi(s);
        return status;
    }

    /**
     * Parse a header line of the form "foo: bar\r\n".
     * Many headers can have the same name, so this needs to
     * build either a scalar string value or a List.
     */
    private void parseHeaderLine(byte[] buffer, int offset, int max) 
        throws Exception {

        // look for the colon
        int colon = -1;
        for (int i = offset ; i < max ; i++) {
            if (buffer[i] == ':') {
                colon = i;
                break;
            }
        }
        if (colon < 0)
            throw new Exception("Malformed header 3");

        String name = new String(_header, offset, colon - offset);

        // skip the space after the colon if present
        int vstart = colon + 1;
        if (buffer[vstart] == ' ')
            vstart++;

        // the line should end in \r\n
        int vend = max - 2;
        // max is the index of '\n', so vlen leaves out the "\r\n". For example, "A: b\r\n" gives
        // vstart 3, vend 3, vlen 1 and the value "b", while "X:\r\n" gives "".
        int vlen = vend - vstart + 1;
        String value = new String(_header, vstart, vlen);

        if (_headers == null)
            _headers = new HashMap();

        if (_trace)
            println("HttpClient: parsed header " + name + " = " + value);

        // A repeated header name turns the value into a List in arrival order. getSingleHeader
        // then returns null for it.
        Object current = _headers.get(name);
        if (current == null)
            _headers.put(name, value);
        else if (current instanceof List) {
            List l = (List)current;
            l.add(value);
        }
        else {
            List l = new ArrayList();
            _headers.put(name, l);
            l.add(current);
            l.add(value);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Cookies
    // 
    //////////////////////////////////////////////////////////////////////

    /**
     * A Cookie is a simple thing that models a Set-Cookie header
     * from the server response.
     */
    public static class Cookie {

        String _name;
        String _value;
        String _path;
        String _expires;
        String _domain;
        boolean _secure;

        public String getName() {
            return _name;
        }

        public void setName(String s) {
            _name = s;
        }

        public String getValue() {
            return _value;
        }

        public void setValue(String s) {
            _value = s;
        }

        public String getPath() {
            return _path;
        }

        public void setPath(String s) {
            _path = s;
        }

        public String getExpires() {
            return _expires;
        }

        public void setExpires(String s) {
            _expires = s;
        }

        public String getDomain() {
            return _domain;
        }

        public void setDomain(String s) {
            _domain = s;
        }

        public boolean isSecure() {
            return _secure;
        }

        public void setSecure(boolean b) {
            _secure = b;
        }

        public void dump() {

            StringBuffer b = new StringBuffer();
            b.append("Cookie: ");
            b.append(_name);
            b.append("=");
            b.append(_value);
            if (_path != null) {
                b.append("; path=");
                b.append(_path);
            }
            if (_expires != null) {
                b.append("; expires=");
                b.append(_expires);
            }
            if (_domain != null) {
                b.append("; domain=");
                b.append(_domain);
            }
            if (_secure)
                b.append("; secure");

            System.out.println(b.toString());
        }
        
    }

    /**
     * Return the cookie map for a domain.
     */
    public Map getCookies(String domain) {

        // The name is reduced with getDomain, so a host name or an already reduced domain finds
        // the same map.
        domain = getDomain(domain);
        return (Map)_cookies.get(domain);
    }

    /**
     * Return a specific cookie for a domain and name.
     */
    public Cookie getCookieObject(String domain, String name) {

        Cookie cookie = null;
        Map dcookies = getCookies(domain);
        if (dcookies != null)
            cookie = (Cookie)dcookies.get(name);

        return cookie;
    }

    /**
     * Set a Cookie object in the cookie list.
     */
    public void setCookie(Cookie c) {

        String domain = c.getDomain();
        // Cookies with no domain are kept under DEFAULT_DOMAIN.
        if (domain == null)
            domain = DEFAULT_DOMAIN;
        Map dcookies = (Map)_cookies.get(domain);
        if (dcookies == null) {
            dcookies = new HashMap();
            _cookies.put(domain, dcookies);
        }
        // A cookie with the same name in the same domain replaces the earlier one.
        dcookies.put(c.getName(), c);
    }

    /**
     * Return the value of a cookie.
     */
    public String getCookie(String domain, String name) {
        
        String value = null;
        Cookie c = getCookieObject(domain, name);
        if (c != null)
            value = c.getValue();

        return value;
    }
    
    /**
     * Set the value of a cookie in the given domain.
     * If value is null, remove the cookie.
     */
    public void setCookie(String domain, String name, String value) {
        
        domain = getDomain(domain);
        if (value == null) {
            // a cookie with a null value is an order to remove it
            Map dcookies = getCookies(domain);
            if (dcookies != null)
                dcookies.remove(name);
        }
        else {
            Cookie c = getCookieObject(domain, name);
            if (c != null)
                c.setValue(value);
            else {
                c = new Cookie();
                c.setName(name);
                c.setValue(value);
                c.setDomain(domain);
                setCookie(c);
            }
        }
    }

    public void clearCookies() {
        _cookies = new HashMap();
    }

    public void clearCookies(String domain) {
        // The domain is stored as given, without getDomain, and maps to null rather than being
        // removed. Readers of _cookies check for null maps.
        _cookies.put(domain, null);
    }

    /**
     * Remove all cookies without the "expires" field.  Those are 
     * session scoped cookies.
     */
    public void clearSessionCookies() {

        // The jar is swapped out first so that setCookie writes into the new map while the old one
        // is being iterated.
        Map cookies = _cookies;
        _cookies = new HashMap();
        Iterator it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Map m = (Map)e.getValue();
            if (m != null) {
                Iterator it2 = m.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry e2 = (Map.Entry)it2.next();
                    Cookie c = (Cookie)e2.getValue();
                    // Kept cookies are filed under their own domain field, not the key they were
                    // found under.
                    if (c.getExpires() != null)
                        setCookie(c);
                }
            }
        }
    }

    public void clearSessionCookies(String domain) {

        Map cookies = getCookies(domain);
        if (cookies != null) {
            _cookies.put(domain, null);

            Iterator it = cookies.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                Cookie c = (Cookie)e.getValue();
                if (c.getExpires() != null)
                    setCookie(c);
            }
        }
    }

    /**
     * Extract the Set-Cookie portion of the headers and add
     * them to the cookie jar.
     */
    private void plantCookies(String domain) throws Exception {

        // assumes this was called after a getResponse

        Object h = getHeader("Set-Cookie");
        if (h != null) {
            if (h instanceof String)
                parseCookie((String)h, domain);
            else {
                List l = (List)h;
                Iterator i = l.iterator();
                while (i.hasNext()) 
                    parseCookie((String)i.next(), domain);
            }
        }

        // servers may send either Set-Cookie or Set-cookie,
        // so check both spellings

        h = getHeader("Set-cookie");
        if (h != null) {
            if (h instanceof String)
                parseCookie((String)h, domain);
            else {
                List l = (List)h;
                Iterator i = l.iterator();
                while (i.hasNext()) 
                    parseCookie((String)i.next(), domain);
            }
        }
    }

    /**
     * The value will be blah;blah;blah.
     * Blah can be name=value, secure, other stuff.
     */
    private void parseCookie(String h, String domain)
        throws Exception {

        Cookie c = new Cookie();
        c.setDomain(domain);

        StringTokenizer toks = new StringTokenizer(h, ";");
        while (toks.hasMoreTokens()) {

            String tok = toks.nextToken().trim();
            int equals = tok.indexOf('=');
            // Only "secure" and "httponly" may appear without '='. Any other flag makes the whole
            // header fail.
            if (equals < 0) {
                if (tok.equalsIgnoreCase("secure"))
                    c.setSecure(true);
                else if (!tok.equalsIgnoreCase("httponly"))
                    throw new Exception("Malformed Set-Cookie");
            }
            else {
                // name=value pair
                String name = tok.substring(0, equals);
                // The split is at the first '=', so "a=b=c" gives the name "a" and the value
                // "b=c".
                String value = tok.substring(equals + 1);

                // The first unrecognized name=value pair becomes the cookie. A second one throws,
                // and so does any attribute not handled here.
                String lname = name.toLowerCase();
                if (lname.equals("path"))
                    c.setPath(value);
                else if (lname.equals("expires"))
                    c.setExpires(value);
                else if (lname.equals("domain"))
                    c.setDomain(value);
                else if (lname.equals("max-age") || lname.equals("samesite")) {
                    // not kept
                }
                else if (c.getName() == null) {
                    c.setName(name);
                    c.setValue(value);
                }
                else
                    throw new Exception("Unknown cookie field " + name);
            }
        }

        // A Domain attribute replaces the request domain as the key. The cookie is sent back only
        // when that value equals getDomain of a later host.
        setCookie(c);
        if (_trace)
            c.dump();
    }

    /**
     * Serialize the cookie list for the domain to a string
     * for inclusion in the Cookie: header.
     */
    private String serializeCookies(String domain) {

        String cstring = null;
        Map cookies = getCookies(domain);
        if (cookies != null) {
            StringBuffer b = new StringBuffer();
            Iterator it = cookies.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                Cookie c = (Cookie)e.getValue();
                // Only name=value pairs are sent. Path, expires and secure are not checked.
                if (b.length() > 0)
                    b.append("; ");
                b.append(c.getName());
                b.append("=");
                b.append(c.getValue());
            }
            if (b.length() > 0)
                cstring = b.toString();
        }
        return cstring;
    }
    
    public void dumpCookies() {

        println("Cookies:");
        Iterator it = _cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            String domain = e.getKey().toString();
            println("Domain " + domain);
            Map m = (Map)e.getValue();
            if (m != null) {
                Iterator it2 = m.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry e2 = (Map.Entry)it2.next();
                    Cookie c = (Cookie)e2.getValue();
                    c.dump();
                }
            }
        }
    }

    /**
     * Set the maximum response time, when waiting for the 
     * server to respond.
     */
    public void setMaxWait(int millisecs) {
        // The value is in milliseconds and is checked between 100 ms polls.
        _MAX_WAIT = millisecs;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Main
    // 
    //////////////////////////////////////////////////////////////////////
    public static void println(String msg) {
        System.out.println(msg);
    }
    
    public static void main(String[] args) {

        try {
            BranoBexHttpClient con = new BranoBexHttpClient();

            int code = con.get("http://localhost:8080/identityiq/index.html");

            println("Return code : " + itoa(code));
            println("Body:");
            println(con.getBody());
            con.dumpCookies();
        }
        catch (Exception e) {
            println(e.toString());
        }
    }

    @Override
    public List getCookies() {
    	// size the array for the cookies of all domains
    	int count = 0;
    	Iterator countIt = _cookies.values().iterator();
    	while (countIt.hasNext()) {
    		Map dcookies = (Map)countIt.next();
    		if (dcookies != null)
    			count += dcookies.size();
    	}
    	// The first pass counts every cookie so the array is sized exactly.
    	BasicClientCookie[] cookies = new BasicClientCookie[count];

    	Iterator it = _cookies.entrySet().iterator();
    	int index = 0;
    	while (it.hasNext()) {
    		Map.Entry e = (Map.Entry)it.next();
    		String domain = e.getKey().toString();
    		Map m = (Map)e.getValue();
    		if (m != null) {
    			Iterator it2 = m.entrySet().iterator();
    			while (it2.hasNext()) {
    				Map.Entry e2 = (Map.Entry)it2.next();
    				Cookie c = (Cookie)e2.getValue();
    				BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
    				cookie.setDomain(domain);

    				cookies[index] = cookie;
    				index++;
    			}
    		}
    	}
    	// Returns null, not an empty list, when the jar holds no cookies. Only the name, the value
    	// and the map's domain key are copied.
    	List cookieList = null;
    	if (cookies != null && cookies.length > 0) {
    		cookieList = new ArrayList();
    		for (int i = 0; i < cookies.length; i++) {
    			cookieList.add(cookies[i]);
    		}
    	}
    	return cookieList; 
    }

	@Override
	public void addCookies(List cookies) {
		if (cookies != null && cookies.size() > 0)
		{
			for (int i = 0; i < cookies.size(); i++)
			{
				// Only domain, name and value are copied. The domain is used as given, without
				// getDomain, and a null domain goes to DEFAULT_DOMAIN.
				Cookie cookie = new Cookie();
				cookie.setDomain(((org.apache.http.cookie.Cookie)cookies.get(i)).getDomain());
				cookie.setName(((org.apache.http.cookie.Cookie)cookies.get(i)).getName());
				cookie.setValue(((org.apache.http.cookie.Cookie)cookies.get(i)).getValue());
				setCookie(cookie);
			}
		}
	}
	@Override
	public Map getHeaders() {
		// The returned map is live: entries added to it are sent with every later request.
		if (null == _requestHeaders)
	    {
		_requestHeaders= new HashMap();
	    }
		return _requestHeaders;
	}
	@Override
	public void setHeaders(Map headers) {
		// The map is kept by reference. Later changes to it by the caller affect later requests,
		// and null sends no shared headers.
		_requestHeaders = headers;
		
	}
	@Override
	public void addHeader(String name, String value) {
		getHeaders().put(name, value);
	    
	}
}
