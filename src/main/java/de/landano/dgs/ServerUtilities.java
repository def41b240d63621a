/*
 * Builds the CMS endpoint URL from the stored base URL, and builds an Apache HttpClient whose
 * connection manager picks a socket factory by URL scheme. http gets plain sockets. https goes
 * through the nested TlsSocketFactory, which connects a plain socket, wraps it in TLS using the
 * platform's trusted certificates, and finishes the handshake with host-name checking before
 * httpclient reads or writes.
 */
package de.landano.dgs;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.utils.Constants;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class ServerUtilities {

    /**
     * The CMS endpoint: the stored (or default) base URL followed by the API path.
     */
    public static String getCurrentBaseUrl() {
        return LocalPreferences.getCurrentBaseUrl() + Constants.URL_SUFFIX;
    }

    /**
     * A client that trusts the platform's default certificates and verifies host names.
     */
    public static HttpClient getSecuredSSLHttpClient() throws KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException, CertificateException, IOException {
        // A null KeyStore makes the TrustManagerFactory use the platform's trusted certificates.
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
        // httpclient's own SSLConnectionSocketFactory needs hostname verifiers that the platform's
        // older org.apache.http classes shadow, so https goes through TlsSocketFactory.
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory(sslContext.getSocketFactory()))
                        .build()))
                .build();
    }

    /**
     * TLS over a connected socket, with the host name checked during the handshake.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        /**
         * Comes from the SSLContext built in getSecuredSSLHttpClient, so every socket it wraps
         * uses the platform's default trust material.
         */
        private final SSLSocketFactory factory;

        TlsSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // The socket is returned unconnected; connectSocket connects it with the pool's
            // timeout.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The connection manager may hand over a socket it already created; otherwise a fresh
            // one is made here.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                // Binding has to happen before connect, because a socket cannot be bound once it
                // is connected.
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name comes from HttpHost, not from the resolved address, so the certificate
            // is checked against the name the request asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // "HTTPS" endpoint identification makes the TLS layer match the server certificate
            // against target during the handshake; without it, any certificate chaining to a
            // trusted root would pass for any host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes a certificate or host-name failure surface as an IOException
            // while connecting, not on the first read or write.
            ssl.startHandshake();
            return ssl;
        }
    }
}
