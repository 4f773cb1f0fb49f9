/*
 * Wraps the Apache HttpClient library as a stateful HTTP client. setup must run before any
 * request: it prepares a builder with a pooled connection manager, optional TLS socket factories,
 * a timeout and a Basic Authorization header. Each get, post, put or delete call builds a request,
 * copies in its own headers and body, and hands it to request. request picks a proxy route for the
 * target host, builds a client, adds the stored default headers and timeouts, and executes it in a
 * shared context. The status code is the return value, while the body and response headers are
 * kept in fields for getBody and getResponseHeaders.
 */
package branobex.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

import branobex.integration.ssl.BasicSSLProtocolSocketFactory;
import branobex.integration.ssl.BasicX509TrustManager;

@SuppressWarnings({"rawtypes"})
public class ApacheHttpClient implements HttpClient {

	private static final String HTTP_SOCKET_TIMEOUT = "http.socket.timeout";
	// Rebuilt from builder on every request, so it always reflects the route planner chosen for
	// that request's host.
	private CloseableHttpClient _clientObj;
	// Shared by all requests and created in setup. It holds the cookie store and the timeout
	// RequestConfig set in setupHttpMethod.
	private HttpClientContext context;
    // Kept across requests: setup configures its connection manager, and request changes its route
    // planner before each build.
    private HttpClientBuilder builder;

	// Default headers added to every request in setupHttpMethod, including the Authorization
	// header that setup stores.
	private Map headMap = new HashMap();

	// Timeout in milliseconds as text, or null for library defaults. setup derives it by appending
	// three zeros to the seconds, so "30" becomes "30000".
	private String _timeoutVal;

	// Body of the most recent response whose entity was read; it is not cleared between requests.
	private String _body;
	// Starts as an empty immutable map and is replaced only when a response carries at least one
	// header.
	private Map responseHeaders = Collections.emptyMap();

	private static Log log = LogFactory.getLog(ApacheHttpClient.class);

	public static final String BASIC = "Basic";
	public static final String AUTHORIZATION = "Authorization";
	public static final String UTF8 = "UTF-8";
	public static final String SSL = "SSL";
	public static final String HTTPS = "https";
	public static final String COOKIE = "Cookie";
	public static final String HTTPS_PROXYHOST = "https.proxyHost";
	public static final String HTTPS_PROXYPORT = "https.proxyPort";
	public static final String HTTP_PROXYHOST = "http.proxyHost";
	public static final String HTTP_PROXYPORT = "http.proxyPort";
	public static final String NO_PROXY_HOSTS = "http.nonProxyHosts";

	// Static, so it is parsed once from the http.nonProxyHosts system property on the first
	// request that finds the property set, then shared by every instance. Later changes to the
	// property are not seen.
	public static List noProxyHostList = null;

	// Returns the live list from the context's cookie store, or null when there is no context or
	// no store.
	public List getCookies() {
		if (context != null && context.getCookieStore() != null && context.getCookieStore().getCookies() != null) {
			return context.getCookieStore().getCookies();
		} else {
			return null;
		}
	}

	// Replaces the context's cookie store with a new one holding the non-null entries; a null or
	// empty list leaves the current store in place. setup must run first, because context is used
	// here without a check.
	public void addCookies(final List cookies) {
		if (cookies != null && cookies.size() > 0) {
			final BasicCookieStore bcs = new BasicCookieStore();
			for (int i = 0; i < cookies.size(); i++) {
				if (cookies.get(i) != null) {
					bcs.addCookie((Cookie) cookies.get(i));
				}
			}

			context.setCookieStore(bcs);
		}
	}

	@Override
	public void setup(final boolean useSSL, final int port, final String username, final String password, final String timeoutInSeconds, final Map options)
			throws Exception {

        try {
			context = HttpClientContext.create();

            // Default pool allows at most 200 connections overall and 20 per route. It is replaced
            // by an equivalent pool with TLS factories when useSSL is set.
            final PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
            poolingHttpClientConnectionManager.setMaxTotal(200);
            poolingHttpClientConnectionManager.setDefaultMaxPerRoute(20);

            builder = HttpClients.custom();
            builder.setConnectionManager(poolingHttpClientConnectionManager);

			// Appends "000" to convert seconds to milliseconds but keeps the value as text. It is
			// parsed only in setupHttpMethod, so a non-numeric value fails there with
			// NumberFormatException rather than here.
			if (timeoutInSeconds != null) {
				_timeoutVal = timeoutInSeconds + "000";
			} else {
				_timeoutVal = timeoutInSeconds;
			}

			// Must come after builder is created, because setUpHttpsProtocol installs its
			// connection manager on it.
			if (useSSL) {
				setUpHttpsProtocol(port, options);
			}

			// A null password is still joined, giving "name:null" before encoding.
			if (username != null) {
				final String encrypted = encryptCredentials(username, password);
				final String basic = ApacheHttpClient.BASIC + " " + encrypted;
				headMap.put(ApacheHttpClient.AUTHORIZATION, basic);
			}

		} catch (final Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}

			throw e;
		}
	}

	// Joins name and pass with a colon, then Base64-encodes the UTF-8 bytes, the form a Basic
	// Authorization value expects.
	private String encryptCredentials(final String name, final String pass) throws Exception {
		final String np = name + ":" + pass;

		return Base64.encodeBytes(np.getBytes(UTF8), 8);
	}

	private void setUpHttpsProtocol(final int port, final Map options) throws Exception {
		// Acquire a secure pipe
		try {
			// trustAllCerts is true only when the option's string form equals "true", ignoring
			// case; a missing options map or key means false.
			final Object trustAll = null != options ? options.get("trustAllCerts") : null;
			final boolean trustAllCerts = null != trustAll && "true".equalsIgnoreCase(trustAll.toString());

			// The same flag goes to both the trust manager and the socket factory, so both act on
			// the same choice.
			final SSLContext sslcontext = SSLContext.getInstance(SSL);
			sslcontext.init(null, new TrustManager[] {new BasicX509TrustManager(null, trustAllCerts)}, null);

			final PlainConnectionSocketFactory psf = PlainConnectionSocketFactory.getSocketFactory();
			final SSLConnectionSocketFactory secureFactory = new BasicSSLProtocolSocketFactory(sslcontext, trustAllCerts);

			// Registers plain sockets for http and the custom factory for https, so one pool
			// serves both schemes.
			final Registry registry = RegistryBuilder.create()
					.register("http", psf)
					.register("https", secureFactory)
					.build();

			// Replaces the default pool that setup installed, keeping the same limits of 200
			// overall and 20 per route.
			final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			cm.setMaxTotal(200);
			cm.setDefaultMaxPerRoute(20);
			builder.setConnectionManager(cm);

		} catch (final Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}

			throw e;
		}
	}

	@Override
	public int get(final String url) throws Exception {
		return get(url, null);
	}

	@Override
	public int get(final String url, final Map headers) throws Exception {
		final HttpGet httpGet = new HttpGet(url);

		// Sends the stored cookies as one Cookie header built by hand, skipping null entries. For
		// example, cookies a=1 and b=2 give "a=1; b=2".
		if (context != null && context.getCookieStore() != null && context.getCookieStore().getCookies() != null) {
			final List cookieList = context.getCookieStore().getCookies();

			if (!Util.isEmpty(cookieList)) {
				// Because this request gets its own RequestConfig, setupHttpMethod copies the
				// timeouts onto it as well.
				final RequestConfig localConfig = RequestConfig.custom().setCookieSpec("best-match").build();

				httpGet.setConfig(localConfig);

				final StringBuffer cookies = new StringBuffer();
				for (int i = 0; i < cookieList.size(); i++) {
					if (cookieList.get(i) != null) {
						final Cookie cookie = (Cookie) cookieList.get(i);
						cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.getName()).append("=").append(cookie.getValue());
					}
				}
				httpGet.setHeader(ApacheHttpClient.COOKIE, cookies.toString());
			}
		}

		// Caller headers are set after the Cookie header, so a Cookie entry here replaces the
		// built one. Keys and values must be Strings, or the cast throws ClassCastException.
		if (null != headers) {
			Entry entry;
			for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				httpGet.setHeader((String) entry.getKey(), (String) entry.getValue());
			}

		}

		return request(httpGet);
	}

	@Override
	public int delete(final String url) throws Exception {
		// No body is sent with this form of DELETE.
		final HttpDelete httpDelete = new HttpDelete(url);

		return request(httpDelete);
	}

	@Override
	public int delete(final String url, final Map headers) throws Exception {
		final HttpDelete httpDelete = new HttpDelete(url);

		if (null != headers) {
			Entry entry;
			for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				httpDelete.setHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}

		return request(httpDelete);
	}

	@Override
	public int delete(final String url, final Map headers, final Object payload) throws Exception {
		// The payload is rendered to JSON first; when rendering yields null, the DELETE goes out
		// with no body.
		final String json = JsonUtil.render(payload);

		// A plain HttpDelete cannot carry an entity, which is why the subclass at the end of this
		// class is used.
		final HttpDeleteWithPayload httpDelete = new HttpDeleteWithPayload(url);

		if (null != headers) {
			Entry entry;
			for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				httpDelete.setHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}

		if (json != null) {
			httpDelete.setEntity(new StringEntity(json, UTF8));
		}

		return request(httpDelete);
	}

	@Override
	public int post(final String url, final String postData) throws Exception {
		final HttpPost httpPost = new HttpPost(url);
		// A null postData sends the POST with no entity.
		if (null != postData) {
			httpPost.setEntity(new StringEntity(postData, UTF8));
		}

		return request(httpPost);
	}

	@Override
	public int post(final String url, final Map parameters) throws Exception {
		final HttpPost httpPost = new HttpPost(url);
		if (null != parameters) {
			// Each entry becomes a form field, and the body is URL-encoded; entries must map
			// String to String.
			final List parametersBody = new ArrayList();
			Entry entry;
			for (final Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				parametersBody.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
			}

			httpPost.setEntity(new UrlEncodedFormEntity(parametersBody));
		}

		return request(httpPost);
	}

	@Override
	public int post(final String url, final String postData, final Map headers) throws Exception {
		final HttpPost httpPost = new HttpPost(url);
		if (null != postData) {
			httpPost.setEntity(new StringEntity(postData, UTF8));
		}

		if (null != headers) {
			Entry entry;
			for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				httpPost.setHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}

		return request(httpPost);
	}

	@Override
	public int put(final String url, final String payload, final Map headers) throws Exception {
		final HttpPut httpPut = new HttpPut(url);

		if (null != payload) {
			httpPut.setEntity(new StringEntity(payload, UTF8));
		}

		if (null != headers) {
			Entry entry;
			for (final Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				httpPut.setHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}

		return request(httpPut);
	}

	@Override
	public int put(final String url, final String data) throws Exception {
		final HttpPut httpPut = new HttpPut(url);

		if (null != data) {
			httpPut.setEntity(new StringEntity(data, UTF8));
		}

		return request(httpPut);
	}

	// Reads the proxy settings from system properties on each call, and the https pair wins over
	// the http pair when both are set. When neither pair is complete, the builder's current route
	// planner is left unchanged. A non-numeric port throws NumberFormatException.
	private void setProxy(final HttpClientBuilder _builderObj) throws Exception {
		if (System.getProperty(HTTPS_PROXYHOST) != null && System.getProperty(HTTPS_PROXYPORT) != null) {
			final HttpHost proxy = new HttpHost(System.getProperty(HTTPS_PROXYHOST), Integer.parseInt(System.getProperty(HTTPS_PROXYPORT)));
			final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			_builderObj.setRoutePlanner(routePlanner);
		} else if (System.getProperty(HTTP_PROXYHOST) != null && System.getProperty(HTTP_PROXYPORT) != null) {
			final HttpHost proxy = new HttpHost(System.getProperty(HTTP_PROXYHOST), Integer.parseInt(System.getProperty(HTTP_PROXYPORT)));
			final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			_builderObj.setRoutePlanner(routePlanner);
		}
	}

    @SuppressWarnings("unchecked")
	private int request(final HttpUriRequest method) throws Exception {
        // Returned unchanged only when execute yields no response.
        int status = 500;

        try {
            if (noProxyHostList == null && System.getProperty(NO_PROXY_HOSTS) != null) {
                final String noProxyHost = System.getProperty(NO_PROXY_HOSTS);
                if (noProxyHost != null && noProxyHost.length() > 0) {
                    // Splits the property on a literal "|", so "localhost|*.corp.local" yields two
                    // entries.
                    final String[] noProxyHostArr = noProxyHost.split(Pattern.quote("|"));
                    noProxyHostList = Collections.synchronizedList(new ArrayList(Arrays.asList(noProxyHostArr)));
                }
            }

            // A host that matches an entry clears the route planner, giving a direct connection.
            // Any other host, or an empty list, goes through setProxy.
            if (noProxyHostList != null && noProxyHostList.size() > 0) {
                if (checkNoProxyhost(noProxyHostList, method.getURI().getHost())) {
                    setProxy(builder);
                } else {
                    builder.setRoutePlanner(null);
                }
            } else {
                setProxy(builder);
            }

            // The client is rebuilt after the route planner is chosen, since a built client keeps
            // the planner it was built with.
            _clientObj = builder.build();
			// Adds timeouts and default headers after the per-call headers. Since these are
			// appended with addHeader, a name present in both places is sent twice.
			setupHttpMethod(method);
			final HttpResponse response = _clientObj.execute(method, context);

			if (response != null) {
				status = response.getStatusLine().getStatusCode();

				// The body and headers are read here, before the finally block aborts the request.
				saveBody(response);
				saveHeaders(response.getAllHeaders());
			}

		} catch (final Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}

			throw e;

		} finally {
			// Runs on success and failure alike, ending the request's use of its connection.
			method.abort();
		}

		return status;
	}

	// Returns false, meaning no proxy, when the host fully matches any entry as a regular
	// expression, and true otherwise. An entry starting with "*" gets "\w" prepended, so
	// "*.corp.local" becomes "\w*.corp.local" and matches "api.corp.local"; a "." in an entry
	// matches any character.
	private boolean checkNoProxyhost(final List noProxyHostList, final String host) {
		if (log.isDebugEnabled()) {
			log.debug("Checking for checkNoProxyhost , noProxyHostList : " + noProxyHostList + " , host " + host);
		}

		if (noProxyHostList != null && !noProxyHostList.isEmpty()) {
			final Iterator it = noProxyHostList.listIterator();
			String skipProxyStr = null;
			while (it.hasNext()) {
				skipProxyStr = (String) it.next();
				if (skipProxyStr.startsWith("*")) {
					skipProxyStr = "\\w" + skipProxyStr;
				}
				final Pattern pattern = Pattern.compile(skipProxyStr);
				final Matcher matcher = pattern.matcher(host);
				if (matcher.matches()) {
					return false;
				}
			}
		}
		return true;
	}

	private void setupHttpMethod(final HttpUriRequest method) {
		// The same millisecond value is used for both the socket and connect timeouts. With no
		// timeout, the context's config is left untouched.
		if (_timeoutVal != null) {
			final RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(Integer.parseInt(_timeoutVal))
					.setConnectTimeout(Integer.parseInt(_timeoutVal))
					.build();

			context.setRequestConfig(requestConfig);

			// a request's own config wins over the context's, so it takes the timeouts too
			if (method instanceof HttpRequestBase && ((HttpRequestBase) method).getConfig() != null) {
				final HttpRequestBase request = (HttpRequestBase) method;
				request.setConfig(RequestConfig.copy(request.getConfig())
						.setSocketTimeout(requestConfig.getSocketTimeout())
						.setConnectTimeout(requestConfig.getConnectTimeout())
						.build());
			}
		}

		// headMap is null only after setHeaders(null).
		if (null != headMap) {
			Entry entry;
			for (final Iterator it = headMap.entrySet().iterator(); it.hasNext();) {
				entry = (Entry) it.next();
				method.addHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}

	// Body
	private void saveBody(final HttpResponse targetResponse) throws UnsupportedEncodingException, IOException {
		if (targetResponse != null && targetResponse.getEntity() != null) {
			final HttpEntity entity = targetResponse.getEntity();

			if (entity != null && entity.getContent() != null) {
				// The content is decoded as UTF-8, whatever charset the response declares.
				final Reader reader = new InputStreamReader(entity.getContent(), UTF8);

				if (reader != null) {
					_body = readFullResponse(reader);
				}
			}
		}
	}

	// Headers
	private void saveHeaders(final Header[] allHeaders) {
		// A missing or empty header array leaves the previous map in place, and a repeated header
		// name keeps only its last value.
		if (null != allHeaders && allHeaders.length > 0) {
			responseHeaders = new HashMap();

			for (int index = 0; index < allHeaders.length; index++) {
				final Header header = allHeaders[index];
				responseHeaders.put(header.getName(), header.getValue());
			}

			if (log.isDebugEnabled()) {
				log.debug("==> Headers: " + responseHeaders);
			}
		}

	}

	private String readFullResponse(final Reader reader) throws IOException {
		// Reads in 4096-char chunks until end of stream, so the whole body is held in memory.
		final BufferedReader bufferedReader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);

		StringBuffer result = new StringBuffer();
		char[] buffer = new char[4096];
		int charsRead = 0;

		while ((charsRead = bufferedReader.read(buffer)) != -1) {
			result.append(buffer, 0, charsRead);
		}

		return result.toString();
	}

	@Override
	public String getBody() {
		return _body;
	}

	@Override
	public Map getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public Map getHeaders() {
		// Recreates the map lazily, so addHeader still works after setHeaders(null).
		if (null == headMap) {
			headMap = new HashMap();
		}

		return headMap;
	}

	@Override
	public void setHeaders(final Map headers) {
		// Stores the caller's map itself, so later changes to that map affect future requests.
		headMap = headers;
	}

	@Override
	public void addHeader(final String name, final String value) {
		getHeaders().put(name, value);
	}

	// A DELETE request that can carry an entity, used by the payload overload of delete.
	class HttpDeleteWithPayload extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "DELETE";

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDeleteWithPayload(final String uri) {
			// URI.create throws IllegalArgumentException on a malformed URL, before any request is
			// made.
			setURI(URI.create(uri));
		}
	}
}
