/*
 * Wraps the first X509TrustManager that the platform's default TrustManagerFactory yields for the
 * keystore and hands each check to it. Server checks are skipped when trustAllCerts is set.
 * Construction fails when no X509 manager is found, so the field is never null afterwards.
 */
package branobex.integration.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts any server chain when trustAllCerts is set,
 * and otherwise checks chains against the given keystore, or the JDK's
 * own trust store when it is null.
 */
public class BasicX509TrustManager implements X509TrustManager {

    private X509TrustManager standardTrustManager;

    private boolean trustAllCerts;

    public BasicX509TrustManager(KeyStore keystore, boolean trustAllCerts) throws Exception {
        this.trustAllCerts = trustAllCerts;

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        TrustManager[] trustManagers = factory.getTrustManagers();
        // Only the first X509TrustManager is kept, so the order the factory returns decides which
        // checks run.
        for (int i = 0; i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) trustManagers[i];
                break;
            }
        }
        // Failing here keeps the delegating methods below from using a null manager.
        if (standardTrustManager == null)
            throw new Exception("No X509 trust manager found");
    }

    /**
     * Client chains are always checked, and trustAllCerts affects only server chains.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!trustAllCerts)
            standardTrustManager.checkServerTrusted(chain, authType);
    }

    /**
     * Issuers come from the wrapped manager even when trustAllCerts is set, so they reflect the
     * keystore, not what checkServerTrusted accepts.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
