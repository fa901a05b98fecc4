/*
 * Creates SSL sockets restricted to TLS 1.2 by wrapping the socket factory of a shared SSLContext.
 * The context is built under double-checked locking on the volatile static field and kept until
 * clearSslContext drops it, after which the next constructor builds a new one. Each instance takes
 * its delegate factory at construction. Each createSocket overload gets a socket from the
 * delegate, and enableTls12OrClose then narrows its protocols, closing the socket and logging when
 * TLS 1.2 is unavailable.
 */
package net.ralmero;

import logging.ErrorLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Volatile so that the unlocked first read sees a fully initialised context published by
     * another thread; the second read inside the lock stops two threads from both building one.
     */
    public static volatile SSLContext sslContext;
    public final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext0 = sslContext;
        if (sslContext0 == null) {
            synchronized (TlsSocketFactory.class) {
                sslContext0 = sslContext;
                if (sslContext0 == null) {
                    SSLContext sslContext1 = SSLContext.getInstance("TLSv1.2");
                    // Null arguments make JSSE use its default key managers, trust managers and
                    // random source.
                    sslContext1.init(null, null, null);
                    sslContext = sslContext1;
                    sslContext0 = sslContext1;
                    for (final String string : sslContext0.getSocketFactory().getSupportedCipherSuites()) {
                    }
                }
            }
        }
        // Existing instances keep this factory even after clearSslContext resets the shared
        // context.
        this.delegate = sslContext0.getSocketFactory();
    }

    public static void clearSslContext() {
        sslContext = null;
    }

    public final Socket enableTls12(final Socket socket) throws NoSuchAlgorithmException {
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket)socket;
            for (final String string : sslSocket.getEnabledProtocols()) {
            }
            // Only when the socket already enables TLSv1.2 is its protocol list replaced by that
            // single protocol and client mode set. Otherwise NoSuchAlgorithmException is thrown,
            // and a non-SSL socket gets IllegalArgumentException instead.
            if (Arrays.asList(sslSocket.getEnabledProtocols()).contains("TLSv1.2")) {
                sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
                sslSocket.setUseClientMode(true);
                return socket;
            }
            throw new NoSuchAlgorithmException("SSLSocket does not support TLSv1.2");
        }
        else {
            throw new IllegalArgumentException("Developer Error! Socket must be an SSL socket!");
        }
    }

    private Socket enableTls12OrClose(final Socket socket) throws NoSuchAlgorithmException {
        try {
            return this.enableTls12(socket);
        }
        catch (NoSuchAlgorithmException ex) {
            // Only NoSuchAlgorithmException closes the socket here. A failure while closing is
            // attached as suppressed, so the original exception is the one rethrown.
            try {
                socket.close();
            }
            catch (IOException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket());
        }
        catch (NoSuchAlgorithmException ex) {
            // The failure is logged and null is returned, so callers must check for null; an
            // IOException from the delegate still propagates.
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int n, final boolean b) throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket(socket, host, n, b));
        }
        catch (NoSuchAlgorithmException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public Socket createSocket(final String s, final int n) throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket(s, n));
        }
        catch (NoSuchAlgorithmException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public Socket createSocket(final String s, final int n, final InetAddress inetAddress, final int n2) throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket(s, n, inetAddress, n2));
        }
        catch (NoSuchAlgorithmException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public Socket createSocket(final InetAddress inetAddress, final int n) throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket(inetAddress, n));
        }
        catch (NoSuchAlgorithmException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public Socket createSocket(final InetAddress inetAddress, final int n, final InetAddress inetAddress2, final int n2) throws IOException {
        try {
            return this.enableTls12OrClose(this.delegate.createSocket(inetAddress, n, inetAddress2, n2));
        }
        catch (NoSuchAlgorithmException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }
}
