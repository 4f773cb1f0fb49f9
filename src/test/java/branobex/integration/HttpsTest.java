package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import branobex.integration.ssl.BasicSSLProtocolSocketFactory;
import branobex.integration.ssl.BasicX509TrustManager;

/**
 * ApacheHttpClient over https, against a back end with a self-signed
 * certificate.
 */
public class HttpsTest {

    private static BackEnd backEnd;

    @BeforeClass
    public static void start() throws Exception {
        // The same keystore holds the server's key and, in the socket factory test, the trusted
        // certificate.
        backEnd = new BackEnd("src/test/resources/keystore.p12");
    }

    @AfterClass
    public static void stop() throws Exception {
        backEnd.stop();
    }

    @Test
    public void trustAllCertsAcceptsTheSelfSignedCertificate() throws Exception {
        // Configuration pairs go through BackEnd.remote; "trustAllCerts" is given as the string
        // "true".
        RemoteIntegration remote = backEnd.remote("/integrationtest", "trustAllCerts", "true");
        assertEquals("Good morning starshine, the earth says hello!", remote.ping());
    }

    @Test
    public void theSelfSignedCertificateIsRefusedByDefault() throws Exception {
        try {
            // Without that pair the handshake fails and the failure surfaces as an SSLException.
            backEnd.remote("/integrationtest").ping();
            fail("an untrusted certificate was accepted");
        } catch (SSLException e) {
            // refused
        }
    }

    @Test
    public void theSocketFactoryTrustsItsContextAndChecksTheHost() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/test/resources/keystore.p12")) {
            trusted.load(in, "changeit".toCharArray());
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and the default random source; trust comes only from the loaded
        // keystore.
        context.init(null, new TrustManager[] {new BasicX509TrustManager(trusted, false)}, null);
        BasicSSLProtocolSocketFactory factory = new BasicSSLProtocolSocketFactory(context, false);
        // The port is read from the url because the back end took a free port at start.
        int port = new URL(backEnd.url("")).getPort();

        // the certificate for localhost is trusted through the given context
        SSLSocket layered = (SSLSocket) factory.createLayeredSocket(new Socket("localhost", port), "localhost", port, null);
        // The handshake is started explicitly so that certificate and host checks run here.
        layered.startHandshake();
        layered.close();

        // but not for another name of the host, layered or connected directly
        try {
            factory.createLayeredSocket(new Socket("127.0.0.1", port), "127.0.0.1", port, null).close();
            fail("a layered socket took a certificate for another host");
        } catch (SSLPeerUnverifiedException e) {
            // refused
        }
        try {
            // An unconnected socket from createSocket(null) is connected with a timeout of 0.
            factory.connectSocket(0, factory.createSocket(null), new HttpHost("127.0.0.1", port),
                    new InetSocketAddress("127.0.0.1", port), null, null).close();
            fail("a connected socket took a certificate for another host");
        } catch (SSLPeerUnverifiedException e) {
            // refused
        }
    }
}
