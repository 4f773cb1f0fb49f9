package branobex.integration;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The back end as `mvn jetty:run` serves it: src/main/webapp at /identityiq,
 * here on a free port of localhost.
 */
public class BackEnd {

    private final Server server = new Server();

    private final String scheme;

    /**
     * @param keystore the server's keystore for https, or null for http
     */
    public BackEnd(String keystore) throws Exception {
        ServerConnector connector;
        if (keystore == null) {
            connector = new ServerConnector(server);
            scheme = "http";
        } else {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keystore);
            // This must match the password the keystore file was written with; HttpsTest loads the
            // same file with "changeit".
            ssl.setKeyStorePassword("changeit");
            connector = new ServerConnector(server, ssl);
            scheme = "https";
        }
        connector.setHost("localhost");
        // Port 0 lets the system pick a free port; url() reads the bound port back once the server
        // has started.
        connector.setPort(0);
        server.addConnector(connector);
        // The webapp path is relative, so the tests must run from the project root.
        server.setHandler(new WebAppContext("src/main/webapp", "/identityiq"));
        server.start();
    }

    public String url(String path) {
        // The constructor adds exactly one connector, so index 0 is always it.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return scheme + "://localhost:" + port + "/identityiq" + path;
    }

    /**
     * A RemoteIntegration configured with the url of the path and the
     * given argument pairs.
     */
    public RemoteIntegration remote(String path, String... args) throws Exception {
        Map config = new HashMap();
        config.put(RestClient.ARG_URL, url(path));
        // The args are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < args.length; i += 2)
            config.put(args[i], args[i + 1]);
        RemoteIntegration remote = new RemoteIntegration();
        remote.configure(config);
        return remote;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
