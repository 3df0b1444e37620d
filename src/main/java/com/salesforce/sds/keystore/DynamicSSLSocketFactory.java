/*
 * Each call fetches the socket factory of the dynamic keystore's current SSLContext and forwards
 * to it, so this factory holds no socket state of its own. Sockets already created keep the
 * context they were made with. A failure to get the context surfaces as IOException from
 * createSocket and as IllegalStateException from the cipher suite methods, which cannot throw
 * checked exceptions.
 */
package com.salesforce.sds.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that asks the dynamic keystore for its current SSLContext on every call, so
 * sockets made after a refresh use the refreshed certificate.
 */
public class DynamicSSLSocketFactory extends SSLSocketFactory {

    private final DynamicKeyStore keystore;

    public DynamicSSLSocketFactory(DynamicKeyStore keystore) {
        this.keystore = keystore;
    }

    private SSLSocketFactory current() throws IOException {
        try {
            return keystore.getSSLContext().getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        try {
            return current().getDefaultCipherSuites();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        try {
            return current().getSupportedCipherSuites();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket takes its settings from the context current now, even if it
        // connects after a later refresh.
        return current().createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket; with autoClose true, closing the TLS
        // socket also closes s.
        return current().createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(Socket s, InputStream consumed, boolean autoClose) throws IOException {
        return current().createSocket(s, consumed, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return current().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return current().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return current().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return current().createSocket(address, port, localAddress, localPort);
    }
}
