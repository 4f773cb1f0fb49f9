package branobex.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ApacheHttpClient over https, against a back end with a self-signed
 * certificate.
 */
public class HttpsTest {

    private static BackEnd backEnd;

    @BeforeClass
    public static void start() throws Exception {
        backEnd = new BackEnd("src/test/resources/keystore.p12");
    }

    @AfterClass
    public static void stop() throws Exception {
        backEnd.stop();
    }

    @Test
    public void trustAllCertsAcceptsTheSelfSignedCertificate() throws Exception {
        RemoteIntegration remote = backEnd.remote("/integrationtest", "trustAllCerts", "true");
        assertEquals("Good morning starshine, the earth says hello!", remote.ping());
    }

    @Test
    public void theSelfSignedCertificateIsRefusedByDefault() throws Exception {
        try {
            backEnd.remote("/integrationtest").ping();
            fail("an untrusted certificate was accepted");
        } catch (SSLException e) {
            // refused
        }
    }
}
