/*
 * Checks three pieces the handshake relies on. A CombinedSignature over RSA is set up with
 * CryptoFactory's MD5 and SHA-1 digests and with combined set. It must verify its own signature
 * through the offset-and-length verify, and again after a verification was left unfinished.
 * CryptoFactory must give each call its own KeyPairGenerator, and a full SessionCache must make
 * room by dropping an expired session.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class HandshakeSupportTest {

    static {
        Security.addProvider(new BouncyCastleProvider()); // the provider the handshake's crypto comes from
    }

    @Test
    public void combinedSignatureCoversItsDigestsAndStartsAfreshOnEachInit() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair keys = rsa.generateKeyPair();
        byte[] data = "client random, server random, params".getBytes(US_ASCII);
        CombinedSignature sig = new CombinedSignature("NONEwithRSA");
        sig.combined = true;
        sig.setDigests(CryptoFactory.getMd5Digest(), CryptoFactory.getSha1Digest());

        sig.initSign(keys.getPrivate());
        sig.update(data);
        byte[] signature = sig.sign();

        sig.initVerify(keys.getPublic());
        sig.update(data);
        assertTrue("verify with offset and length", sig.verify(signature, 0, signature.length));

        // Data is fed with no verify after it; the next initVerify must throw it away, or the
        // verify below would cover the data twice and fail.
        sig.update(data); // a verification given up before its end
        sig.initVerify(keys.getPublic());
        sig.update(data);
        assertTrue("verify after a fresh initVerify", sig.verify(signature));
    }

    @Test
    public void eachCallerGetsAKeyPairGeneratorOfItsOwn() throws Exception {
        KeyPairGenerator first = CryptoFactory.getKeyPairGenerator("RSA");
        first.initialize(512);
        // A second generator set to 1024 bits must leave the first alone, so the first still makes
        // a 512-bit modulus.
        CryptoFactory.getKeyPairGenerator("RSA").initialize(1024);
        assertEquals(512, ((RSAPublicKey) first.generateKeyPair().getPublic()).getModulus().bitLength());
    }

    @Test
    public void aFullSessionCacheDropsAnExpiredSessionToMakeRoom() throws Exception {
        SessionCache cache = new SessionCache();
        // Room for two sessions, each living one second: after the 1.1 second sleep session 1 has
        // expired, session 2 fills the cache, and adding session 3 must drop session 1, leaving
        // two ids.
        cache.setSessionCacheSize(2);
        cache.setSessionTimeout(1);
        cache.putSession(session(1));
        Thread.sleep(1100);
        cache.putSession(session(2));
        cache.putSession(session(3));
        cache.setSessionTimeout(0); // count every session still held
        assertEquals(2, Collections.list(cache.getIds()).size());
    }

    private static SessionImpl session(int port) {
        // The sessions differ only in their port.
        return new SessionImpl(ProtocolVersion.SSL3, CipherSuite.NULL_NULL_NULL, new SecureRandom(), "localhost", port);
    }
}
