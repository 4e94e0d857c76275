/*
 * Tests this provider's key and trust managers, which Peers builds from the PKCS#12 resources
 * server.p12, client.p12, trust.p12 and rogue.p12. The key manager must pick aliases by key type
 * and by the issuers the peer names. The trust manager must accept chains under its CA and refuse
 * the rogue and expired ones. Factories and an SSLContext used before init must throw
 * IllegalStateException.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class ManagersTest {

    @Test
    public void keyManagerChoosesAliasesByKeyTypeAndIssuer() throws Exception {
        X509KeyManager server = (X509KeyManager) Peers.keyManagers("server.p12").getKeyManagers()[0];
        // Null issuers leave the issuer open, so only the key type RSA decides.
        assertEquals("server", server.chooseServerAlias("RSA", null, null));
        X509Certificate[] chain = server.getCertificateChain("server");
        assertEquals(new X500Principal("CN=localhost"), chain[0].getSubjectX500Principal());
        // The alias's private key and its leaf certificate must belong together, at least in
        // algorithm.
        assertEquals(chain[0].getPublicKey().getAlgorithm(), server.getPrivateKey("server").getAlgorithm());

        X509KeyManager client = (X509KeyManager) Peers.keyManagers("client.p12").getKeyManagers()[0];
        Principal[] ourCa = { new X500Principal("CN=Test CA") };
        Principal[] otherCa = { new X500Principal("CN=Other CA") };
        // The same RSA client key is chosen when the peer names Test CA, and refused, as null,
        // when it names only Other CA.
        assertEquals("client", client.chooseClientAlias(new String[] { "RSA" }, ourCa, null));
        assertNull(client.chooseClientAlias(new String[] { "RSA" }, otherCa, null));
    }

    @Test
    public void trustManagerAcceptsChainsOfItsCaAndRefusesOthers() throws Exception {
        X509TrustManager trust = (X509TrustManager) Peers.trustManagers("trust.p12").getTrustManagers()[0];
        KeyStore server = Peers.store("server.p12");
        KeyStore client = Peers.store("client.p12");
        // Both checks return normally for chains under the trusted CA; a refusal would throw and
        // fail the test.
        trust.checkServerTrusted(chain(server, "server"), "RSA");
        trust.checkClientTrusted(chain(client, "client"), "RSA");

        KeyStore rogue = Peers.store("rogue.p12");
        // Every alias of rogue.p12 must be refused by trust.p12's manager.
        for (String alias : new String[] { "rogue", "expired" }) {
            try {
                trust.checkServerTrusted(chain(rogue, alias), "RSA");
                fail(alias + " accepted");
            } catch (CertificateException expected) {
            }
        }
    }

    @Test
    public void trustManagerOfAStoreHoldingTheExpiredCertificateStillRefusesIt() throws Exception {
        // Here the trust anchors are rogue.p12's own certificates, so the rogue chain passes, yet
        // the expired one must still fail.
        X509TrustManager trust = (X509TrustManager) Peers.trustManagers("rogue.p12").getTrustManagers()[0];
        trust.checkServerTrusted(chain(Peers.store("rogue.p12"), "rogue"), "RSA");
        try {
            trust.checkServerTrusted(chain(Peers.store("rogue.p12"), "expired"), "RSA");
            fail("expired certificate accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void factoriesRefuseUseBeforeInit() {
        // Built through the protected JCE constructors with no Provider, as Peers builds them, and
        // never initialized.
        KeyManagerFactory kmf = new KeyManagerFactory(new KeyStoreManagerFactory(), null, "X509") { };
        TrustManagerFactory tmf = new TrustManagerFactory(new TrustManagerFactoryImpl(), null, "X509") { };
        // Each use must throw IllegalStateException; one that returns fails the test, and any
        // other exception escapes run and fails it too.
        for (Runnable use : new Runnable[] { kmf::getKeyManagers, tmf::getTrustManagers,
                () -> Peers.uninitialized().getSocketFactory(),
                () -> Peers.uninitialized().getServerSocketFactory() }) {
            try {
                use.run();
                fail("used before init");
            } catch (IllegalStateException expected) {
            }
        }
    }

    private static X509Certificate[] chain(KeyStore store, String alias) throws Exception {
        // getCertificateChain gives null for an alias that is missing or has no key entry, hence
        // the check below.
        java.security.cert.Certificate[] certs = store.getCertificateChain(alias);
        assertNotNull(alias, certs);
        X509Certificate[] chain = new X509Certificate[certs.length];
        // The copy throws ArrayStoreException if an entry is not an X509Certificate.
        System.arraycopy(certs, 0, chain, 0, certs.length);
        assertTrue(chain.length > 0);
        return chain;
    }
}
