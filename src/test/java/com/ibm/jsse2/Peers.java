/*
 * Test fixtures that put this provider's pieces together the way an application would. Stores are
 * loaded from the classpath with one password, and the SPIs of the key and trust manager factories
 * and of SSLContext are wrapped in JCE objects through their protected constructors. A SunJSSE
 * context and echo server act as the JDK peer. The static block runs when Peers is first used, so
 * calling any of its methods before a JDK engine is made puts the security settings in place
 * first.
 */
package com.ibm.jsse2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Builds this provider's managers and contexts the way a caller joins them. */
final class Peers {

    /**
     * The password of every store and of the keys in them.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    /** The suites whose ciphers can be created here. */
    static final String[] NULL_SUITES = { "SSL_RSA_WITH_NULL_SHA" };

    static {
        // addProvider appends BouncyCastle after the installed providers and leaves the list as it
        // is if a provider of that name is already there.
        Security.addProvider(new BouncyCastleProvider());
        // the JDK's own TLS server, our client's peer: SSL 3.0 and the NULL suites allowed, and
        // sessions resumed without the extended master secret (set before its TLS classes load)
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
    }

    static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The leading slash looks the name up from the classpath root; a missing resource gives
        // null, and load with a null stream yields an empty store instead of failing.
        try (InputStream in = Peers.class.getResourceAsStream("/" + name)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    static KeyManagerFactory keyManagers(String store) throws Exception {
        // The anonymous subclass reaches the protected constructor; the provider is null and
        // "X509" is only the algorithm name reported.
        KeyManagerFactory kmf = new KeyManagerFactory(new KeyStoreManagerFactory(), null, "X509") { };
        kmf.init(store(store), PASSWORD);
        return kmf;
    }

    static TrustManagerFactory trustManagers(String store) throws Exception {
        TrustManagerFactory tmf = new TrustManagerFactory(new TrustManagerFactoryImpl(), null, "X509") { };
        tmf.init(store(store));
        return tmf;
    }

    static SSLContext uninitialized() {
        // Left uninitialized, as ManagersTest needs; context calls init on it.
        return new SSLContext(new SSLContextImpl(), null, "TLS") { };
    }

    static SSLContext context(String keys, String trust) throws Exception {
        SSLContext context = uninitialized();
        // Every manager of both factories is passed, with a new SecureRandom per context.
        context.init(keyManagers(keys).getKeyManagers(), trustManagers(trust).getTrustManagers(),
                new SecureRandom());
        return context;
    }

    /** The JDK's own TLS provider, holding the key in the given store. */
    static SSLContext jdkContext(String keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store(keys), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and a null random let SunJSSE fall back to its defaults.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The JDK's own SSL 3.0 server on 127.0.0.1: echoes each line and keeps the session it was read in. */
    static final class JdkServer implements AutoCloseable {

        final SSLServerSocket socket;

        /**
         * Written by the echo threads and read by the test thread; with several connections, the
         * last line read sets it.
         */
        volatile SSLSession session;

        JdkServer(String keys) throws Exception {
            // Port 0 lets the system choose a free port, which port() reads back; the socket
            // listens on loopback only, with a backlog of 5.
            socket = (SSLServerSocket) jdkContext(keys).getServerSocketFactory()
                    .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // Matches the client side: SSL 3.0 and the NULL suite only.
            socket.setEnabledProtocols(new String[] { "SSLv3" });
            socket.setEnabledCipherSuites(NULL_SUITES);
            Thread acceptor = new Thread(this::serve);
            // Daemon threads, here and for each connection, never keep the JVM running after the
            // tests.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private void serve() {
            try {
                while (true) {
                    // Blocks for the next client; each client gets its own thread so the acceptor
                    // can go on accepting.
                    SSLSocket peer = (SSLSocket) socket.accept();
                    Thread echo = new Thread(() -> {
                        try (peer) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                            // Auto-flush makes each println send its line at once, so a client
                            // waiting for the echo is not left waiting.
                            PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
                            for (String line; (line = in.readLine()) != null;) {
                                // Set as each line arrives, when the handshake is already done, so
                                // a test can read the session its line was carried in.
                                session = peer.getSession();
                                out.println(line);
                            }
                        } catch (IOException e) {
                            // the client went away or refused us
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                }
            } catch (IOException closed) {
            }
        }

        int port() {
            return socket.getLocalPort();
        }

        /**
         * Only the listening socket closes; open connections end when their clients close them.
         */
        public void close() throws IOException {
            socket.close();
        }
    }
}
