/*
 * Builds SSLServerSocketImpl instances that all share one SSLContextImpl: the default context for
 * the public constructor, or one given by package code. Each createServerSocket variant passes its
 * arguments straight through, using a backlog of 50 when the caller gives none. The cipher-suite
 * queries call CipherSuiteList.warmUp before returning names from the default-enabled or
 * all-usable list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private static final int backlog = 50;

    private SSLContextImpl context;

    public SSLServerSocketFactoryImpl() {
        context = SSLContextImpl.getDefault();
    }

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    public ServerSocket createServerSocket() throws IOException {
        return (new SSLServerSocketImpl(context));
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return (new SSLServerSocketImpl(port, backlog, context));
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return (new SSLServerSocketImpl(port, backlog, context));
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return (new SSLServerSocketImpl(port, backlog, address, context));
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
