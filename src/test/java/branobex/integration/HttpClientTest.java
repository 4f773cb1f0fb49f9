/*
 * A one-thread socket server on loopback answers one request per connection and closes it, so each
 * call of a client shows up as one recorded head. The tests change its response and delay between
 * calls, then check what ApacheHttpClient and BranoBexHttpClient put on the wire: cookies,
 * timeouts, proxy bypass and headers. They also check what BranoBexHttpClient reads back: cookies
 * to export and an HTML body without a length. System properties set for the proxy test are
 * cleared in a finally block so they do not reach other tests.
 */
package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;

/**
 * The HTTP clients against a peer on localhost that keeps the head of
 * each request it takes and answers with a response of the test's.
 */
public class HttpClientTest {

    static class Peer implements Closeable {

        /**
         * Port 0 takes any free port and the loopback address keeps the server off other
         * interfaces; 50 is the accept backlog.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Synchronized because the accept thread adds while the test thread reads.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Connection: close matches the peer closing each socket after its reply.
         */
        volatile String response = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        /**
         * Milliseconds to wait before replying, 0 by default; volatile because the test sets it
         * while the loop runs.
         */
        volatile long delay;

        Peer() throws IOException {
            Thread thread = new Thread(() -> {
                // close() makes accept throw; the catch swallows it and this check ends the loop.
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        StringBuilder head = new StringBuilder();
                        int length = 0;
                        // readLine drops the CR LF, and each line is kept with '\n', which is why
                        // the assertions look for lines ending in "\n".
                        for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
                            head.append(line).append('\n');
                            // "content-length:" is 15 characters, so substring(15) is the value.
                            if (line.toLowerCase().startsWith("content-length:"))
                                length = Integer.parseInt(line.substring(15).trim());
                        }
                        // The body is read past but not kept; with ISO-8859-1 each character is
                        // one byte.
                        in.skip(length);
                        // Recorded before the delay, so a request the client gives up on is still
                        // listed.
                        requests.add(head.toString());
                        Thread.sleep(delay);
                        s.getOutputStream().write(response.getBytes("ISO-8859-1"));
                        s.getOutputStream().flush();
                    } catch (Exception e) {
                        // the next connection
                    }
                }
            });
            // Daemon, so a thread blocked in accept cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String host, String path) {
            return "http://" + host + ":" + socket.getLocalPort() + path;
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    private static ApacheHttpClient apache(String timeoutInSeconds) throws Exception {
        ApacheHttpClient http = new ApacheHttpClient();
        // Only the timeout string varies between tests; null is the no-timeout case.
        http.setup(false, 0, null, null, timeoutInSeconds, null);
        return http;
    }

    @Test
    public void apacheSendsAllCookiesWithinTheTimeout() throws Exception {
        try (Peer peer = new Peer()) {
            ApacheHttpClient http = apache(null);
            http.addCookies(Arrays.asList(new BasicClientCookie("a", "1"), new BasicClientCookie("b", "2")));
            assertEquals(200, http.get(peer.url("localhost", "/")));
            // Both cookies must go in one Cookie header joined by "; "; the head itself is the
            // failure message.
            assertTrue(peer.requests.get(0), peer.requests.get(0).contains("Cookie: a=1; b=2\n"));

            // the request's own cookie config keeps the configured timeout
            http = apache("1");
            http.addCookies(Arrays.asList(new BasicClientCookie("a", "1")));
            // A 3000 ms delay against a "1" timeout must make get throw SocketTimeoutException
            // instead of returning.
            peer.delay = 3000;
            try {
                http.get(peer.url("localhost", "/slow"));
                fail("the timeout was not kept");
            } catch (SocketTimeoutException e) {
                // timed out
            }
        }
    }

    @Test
    public void apacheSkipsTheProxyForNoProxyHosts() throws Exception {
        try (Peer peer = new Peer()) {
            // the peer is its own proxy: a proxied request names the whole url
            System.setProperty(ApacheHttpClient.HTTP_PROXYHOST, "127.0.0.1");
            // The proxy is the peer itself, so proxied and direct requests land in the same list.
            System.setProperty(ApacheHttpClient.HTTP_PROXYPORT, "" + peer.socket.getLocalPort());
            // Both hosts reach the same peer, but only localhost is exempt from the proxy.
            System.setProperty(ApacheHttpClient.NO_PROXY_HOSTS, "localhost");
            ApacheHttpClient http = apache(null);
            http.get(peer.url("127.0.0.1", "/proxied"));
            http.get(peer.url("localhost", "/direct"));
            // A proxied request line names the absolute url, a direct one only the path.
            assertTrue(peer.requests.get(0).startsWith("GET " + peer.url("127.0.0.1", "/proxied") + " "));
            assertTrue(peer.requests.get(1), peer.requests.get(1).startsWith("GET /direct "));
        } finally {
            System.clearProperty(ApacheHttpClient.HTTP_PROXYHOST);
            System.clearProperty(ApacheHttpClient.HTTP_PROXYPORT);
            System.clearProperty(ApacheHttpClient.NO_PROXY_HOSTS);
            // Clearing the properties is not enough: the parsed list is held in this static field
            // and is reset so later tests parse it again.
            ApacheHttpClient.noProxyHostList = null;
        }
    }

    @Test
    public void branoBexSendsTheHeadersItIsGiven() throws Exception {
        try (Peer peer = new Peer()) {
            BranoBexHttpClient http = new BranoBexHttpClient();
            // A header added to the client and one passed with a single call must both appear in
            // the GET and in the POST.
            http.addHeader("X-Every", "1");
            Map call = new HashMap();
            call.put("X-Call", "2");
            http.get(peer.url("localhost", "/"), call);
            http.post(peer.url("localhost", "/"), "{}", call);
            for (String request : peer.requests)
                assertTrue(request, request.contains("X-Every: 1\n") && request.contains("X-Call: 2\n"));
        }
    }

    @Test
    public void branoBexKeepsCookiesWithAttributesAndAcrossExport() throws Exception {
        try (Peer peer = new Peer()) {
            // Two Set-Cookie lines carrying attributes; Content-Length 0 ends the response.
            peer.response = "HTTP/1.1 200 OK\r\nSet-Cookie: a=1; Path=/; HttpOnly\r\n"
                + "Set-Cookie: b=2; Max-Age=60; SameSite=Lax; Secure\r\nContent-Length: 0\r\n\r\n";
            BranoBexHttpClient first = new BranoBexHttpClient();
            assertEquals(200, first.get(peer.url("localhost", "/")));

            BranoBexHttpClient second = new BranoBexHttpClient();
            // The second client never receives Set-Cookie itself, so a=1 and b=2 can reach request
            // 1 only through getCookies and addCookies.
            second.addCookies(first.getCookies());
            second.get(peer.url("localhost", "/"));
            String request = peer.requests.get(1);
            assertTrue(request, request.contains("a=1") && request.contains("b=2"));
        }
    }

    @Test
    public void branoBexEndsAnHtmlBodyWithoutLengthAtItsClosingTag() throws Exception {
        try (Peer peer = new Peer()) {
            // The response has neither Content-Length nor chunked encoding, so the body must end
            // at the closing tag; setMaxWait bounds the wait.
            peer.response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>hi</body></html>";
            BranoBexHttpClient http = new BranoBexHttpClient();
            http.setMaxWait(1000);
            assertEquals(200, http.get(peer.url("localhost", "/")));
            assertEquals("<html><body>hi</body></html>", http.getBody());
        }
    }
}
