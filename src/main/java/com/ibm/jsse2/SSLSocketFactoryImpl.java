/*
 * Builds SSLSocketImpl instances that all share one SSLContextImpl: the default context for the
 * public no-argument constructor, or one passed in by package code. Each createSocket overload
 * hands its host, address, port, local binding or existing socket unchanged to the matching
 * SSLSocketImpl constructor. The cipher-suite queries call CipherSuiteList.warmUp before returning
 * names from the default-enabled or all-usable list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private static SSLContextImpl defaultContext;

    private SSLContextImpl context;

    public SSLSocketFactoryImpl() {
        context = SSLContextImpl.getDefault();
    }

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    public Socket createSocket() {
        return (new SSLSocketImpl(context));
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return (new SSLSocketImpl(context, host, port));
    }

    /**
     * Layers over an already connected socket. Under the SSLSocketFactory contract, autoClose
     * decides whether closing the returned socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return (new SSLSocketImpl(context, s, host, port, autoClose));
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return (new SSLSocketImpl(context, address, port));
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return (new SSLSocketImpl(context, host, port, localAddress, localPort));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return (new SSLSocketImpl(context, address, port, localAddress, localPort));
    }

    public String[] getDefaultCipherSuites() {
        CipherSuiteList.warmUp();
        return CipherSuiteList.getDefaultEnabled().getNames();
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.warmUp();
        return CipherSuiteList.getAllUsable().getNames();

    }
}
