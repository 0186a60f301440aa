/*
 * SSL socket factory for ApiClient: sockets come from a TLS context that uses the platform's
 * default trust store. getTrustManager gives the default X509 trust manager that OkHttp needs
 * next to the factory. Certificates are checked as usual; nothing is trusted blindly.
 */
package api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Every socket and cipher-suite method below forwards to this factory of the TLS context built
     * in the constructor; the subclass adds only the kept trust manager.
     */
    private final SSLSocketFactory delegate;
    private X509TrustManager trustManager;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory load the platform's default trusted
        // certificates.
        factory.init((KeyStore) null);
        // Keeps the first X509TrustManager the factory returns; the loop stops there, so any later
        // one is ignored.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
                break;
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make JSSE use its defaults. If no X509
        // manager was found, the null trust-manager array also falls back to the installed
        // defaults, and getTrustManager then returns null.
        context.init(null, trustManager == null ? null : new TrustManager[]{trustManager}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Returns the same manager the context was built with, or null when none was found.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
