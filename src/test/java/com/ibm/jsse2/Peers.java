package com.ibm.jsse2;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Builds this provider's managers and contexts the way a caller joins them. */
final class Peers {

    static final char[] PASSWORD = "changeit".toCharArray();

    /** The suites whose ciphers can be created here. */
    static final String[] NULL_SUITES = { "SSL_RSA_WITH_NULL_SHA" };

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Peers.class.getResourceAsStream("/" + name)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    static KeyManagerFactory keyManagers(String store) throws Exception {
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
        return new SSLContext(new SSLContextImpl(), null, "TLS") { };
    }

    static SSLContext context(String keys, String trust) throws Exception {
        SSLContext context = uninitialized();
        context.init(keyManagers(keys).getKeyManagers(), trustManagers(trust).getTrustManagers(),
                new SecureRandom());
        return context;
    }
}
