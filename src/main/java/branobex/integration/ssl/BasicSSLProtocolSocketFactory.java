package branobex.integration.ssl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class BasicSSLProtocolSocketFactory extends SSLConnectionSocketFactory  {

	private static final Log log = LogFactory.getLog(BasicSSLProtocolSocketFactory.class);

	/**
	 * context
	 */
	private SSLContext sslcontext = null;

	private boolean trustAllCerts;

	public static final String SSL = "SSL";

	/**
	 * Constructor for BasicSSLProtocolSocketFactory.
	 * @param sslContext SSLContext
	 * @throws KeyManagementException Key Management Exception
	 * @throws UnrecoverableKeyException Unrecoverable Key Exception
	 * @throws NoSuchAlgorithmException No such Algorithm Exception
	 * @throws KeyStoreException Key Store Exception
	 */
	public BasicSSLProtocolSocketFactory(SSLContext sslContext, boolean trustAllCerts) throws KeyManagementException,
			UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		super(sslContext);

		this.sslcontext = sslContext;
		this.trustAllCerts = trustAllCerts;
	}

	/**
	 * Create Basic SSL Context using BasicX509TrustManager, will set trustAllCerts=true on
	 * BasicX509TrustManager if {@linkplain BasicSSLProtocolSocketFactory#trustAllCerts} is true
	 * @return SSLContext
	 * @throws HttpResponseException if the context cannot be created
	 */
	private SSLContext createBasicSSLContext() throws HttpResponseException  {
		try {
			SSLContext context = SSLContext.getInstance(SSL);

			log.debug("BasicX509TrustManager being used with NULL keystore / truststore");
			// Null key managers mean no client certificate is offered; a null random source leaves
			// the default in place.
			context.init(null, new TrustManager[] { new BasicX509TrustManager(null, this.trustAllCerts) }, null);
			return context;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// HttpResponseException is an IOException, so a failure here surfaces through the
			// socket methods as status 500.
			throw new HttpResponseException(500, e.getMessage());
		}
	}

	/**
	 * Returns the ssl context given to the constructor, or a basic one
	 * created on first use when none was given.
	 * @return ssl context
	 * @throws HttpResponseException if the context cannot be created
	 */
	private SSLContext getSSLContext() throws HttpResponseException {
		// Built only when the constructor got a null context, then kept, so later calls reuse the
		// same instance.
		if (this.sslcontext == null) {
			this.sslcontext = createBasicSSLContext();
		}
		return this.sslcontext;
	}

	/**
	 * @see ConnectionSocketFactory#connectSocket(int, java.net.Socket,
	 *      org.apache.http.HttpHost, java.net.InetSocketAddress, java.net.InetSocketAddress,
	 *      org.apache.http.protocol.HttpContext)
	 */
	@Override
	public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
								InetSocketAddress localAddress, HttpContext context) throws IOException {
		// unless all certificates are trusted, the parent checks the host against the certificate
		if (!this.trustAllCerts)
			return super.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
		// With all certificates trusted, sockets come straight from the context's factory, so the
		// parent's host check is never applied on this path.
		SocketFactory socketfactory = getSSLContext().getSocketFactory();
		if (socketfactory != null) {
			// A zero timeout connects while creating the socket, by host name and port, so
			// remoteAddress is not used and the name is resolved again.
			if (connectTimeout == 0) {
				if (localAddress == null) {
					return socketfactory.createSocket(host.getHostName(), host.getPort());
				}
				return socketfactory.createSocket(host.getHostName(), host.getPort(), localAddress.getAddress(),
						localAddress.getPort());
			}
			Socket socket = socketfactory.createSocket();
			SocketAddress localaddr = null;
			if (localAddress != null) {
				localaddr = new InetSocketAddress(localAddress.getAddress(), localAddress.getPort());
			}
			SocketAddress remoteaddr = new InetSocketAddress(remoteAddress.getAddress(), remoteAddress.getPort());
			if (localaddr != null) {
				// Binding has to happen before connect, since the local address of a connected
				// socket cannot be changed.
				socket.bind(localaddr);
			}
			socket.connect(remoteaddr, connectTimeout);
			return socket;
		}
		// Reached only when the context yields no socket factory; callers get null rather than an
		// exception.
		return null;
	}

	/**
	 * @see ConnectionSocketFactory#createSocket(org.apache.http.protocol.HttpContext)
	 */
	@Override
	public Socket createSocket(HttpContext context) throws IOException {
		if (getSSLContext() != null && getSSLContext().getSocketFactory() != null) {
			return getSSLContext().getSocketFactory().createSocket();
		}

		return null;

	}

	@Override
	public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context)
			throws IOException, UnknownHostException {
		if (getSSLContext() != null && getSSLContext().getSocketFactory() != null) {
			if (!this.trustAllCerts)
				return super.createLayeredSocket(socket, host, port, context);
			// autoClose is false, so closing the layered socket leaves the given socket open.
			return getSSLContext().getSocketFactory().createSocket(socket, host, port, false);
		}

		return null;
	}


	/**
	 * All instances of this class are equivalent
	 */
	public boolean equals(Object obj) {
		return ((obj != null) && obj.getClass().equals(BasicSSLProtocolSocketFactory.class));
	}

	/**
	 * All instances of this class have the same hash code. There are no used or state-relevant attributes in this
	 * class. The hash code could be any constant.
	 */
	public int hashCode() {
		return BasicSSLProtocolSocketFactory.class.hashCode();
	}

}
