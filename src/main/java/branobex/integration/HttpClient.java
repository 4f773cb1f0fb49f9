/*
 * Declares the HTTP transport a REST caller drives. It has a setup call for connection,
 * credentials, timeout and options, and GET, POST, PUT and DELETE calls with optional header maps.
 * It also has accessors for the response body, response headers, request headers and cookies. Maps
 * and lists are raw types, so their entries are unchecked.
 */
package branobex.integration;

import java.util.List;
import java.util.Map;

/**
 * The HTTP calls RestClient makes; each request returns the status code.
 */
public interface HttpClient {

    /**
     * The timeout arrives as a String of seconds, and useSSL and port choose the connection.
     */
    public void setup(boolean useSSL, int port, String username, String password,
                      String timeoutInSeconds, Map options) throws Exception;

    public int get(String url) throws Exception;

    public int get(String url, Map headers) throws Exception;

    public int post(String url, String data) throws Exception;

    /**
     * This overload sends a map of parameters rather than a string body.
     */
    public int post(String url, Map parameters) throws Exception;

    public int post(String url, String data, Map headers) throws Exception;

    public int put(String url, String data) throws Exception;

    public int put(String url, String data, Map headers) throws Exception;

    public int delete(String url) throws Exception;

    public int delete(String url, Map headers) throws Exception;

    /**
     * This delete overload also carries a payload object.
     */
    public int delete(String url, Map headers, Object payload) throws Exception;

    public String getBody();

    public Map getResponseHeaders();

    public Map getHeaders();

    public void setHeaders(Map headers);

    public void addHeader(String name, String value);

    public List getCookies();

    public void addCookies(List cookies);
}
