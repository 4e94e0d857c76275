/*
 * Integration tests of the provider's client socket. Against a hand-written plain-socket peer they
 * check the ClientHello and the refusal of a bad record. Against Peers.JdkServer they check
 * echoing, layering, renegotiation, session resumption, trust failure and a certificate larger
 * than one record. Peers supplies contexts from the named key and trust files, and every client
 * enables Peers.NULL_SUITES, so the suite expected is SSL_RSA_WITH_NULL_SHA.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class ConnectionTest {

    /** Reads one record off a plain peer: {type, major, minor, body...}. */
    static byte[] readRecord(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        // Drops the two length bytes but keeps type and version: a header with length 45 gives a
        // 48-byte array whose body starts at index 3.
        byte[] record = new byte[3 + ((header[3] & 0xff) << 8 | header[4] & 0xff)];
        System.arraycopy(header, 0, record, 0, 3);
        in.readFully(record, 3, record.length - 3);
        return record;
    }

    @Test
    public void clientSendsItsHelloAndRefusesABadRecord() throws Exception {
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> hello = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = plain.accept()) {
                    byte[] record = readRecord(new DataInputStream(peer.getInputStream()));
                    // Answers with a record of type 99, version 3.0, length 2 and body {1, 2}; 99
                    // is no defined content type, so the client must fail.
                    peer.getOutputStream().write(new byte[] { 99, 3, 0, 0, 2, 1, 2 });
                    // Waits for the client's next bytes or its close, so the socket stays open
                    // until the client has reacted.
                    peer.getInputStream().read();
                    return record;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            SSLSocket client = (SSLSocket) Peers.context("client.p12", "trust.p12").getSocketFactory()
                    .createSocket("127.0.0.1", plain.getLocalPort());
            client.setEnabledCipherSuites(Peers.NULL_SUITES);
            try {
                client.startHandshake();
                fail("handshake over a bad record");
            } catch (SSLException expected) {
            } finally {
                client.close();
            }
            byte[] record = hello.get();
            assertEquals("handshake record", 22, record[0]);
            assertEquals("client_hello", 1, record[3]);
            // Index 3 is the handshake type, followed by a three-byte length, two version bytes
            // and 32 random bytes, so the session id length sits at 41.
            int at = 3 + 4 + 2 + 32;                 // header, version, random
            at += 1 + record[at];                     // session id
            // After the session id comes the two-byte length of the suite list, counted in bytes,
            // so the loop steps two at a time.
            int suites = (record[at] & 0xff) << 8 | record[at + 1] & 0xff;
            boolean offered = false;
            for (int i = at + 2; i < at + 2 + suites; i += 2) {
                offered |= record[i] == 0 && record[i + 1] == 2;   // SSL_RSA_WITH_NULL_SHA
            }
            assertTrue("enabled suite offered", offered);
        }
    }

    /**
     * Every test connection enables only the null suites, so the handshake runs without
     * encryption.
     */
    static SSLSocket connect(SSLContext context, int port) throws IOException {
        SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        client.setEnabledCipherSuites(Peers.NULL_SUITES);
        return client;
    }

    static String echo(SSLSocket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(US_ASCII));
        // Reads one answer line with a fresh reader, so each call expects exactly one line back
        // before the next line is sent.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII)).readLine();
    }

    @Test
    public void clientHandshakesWithARealServerAndEchoesLines() throws Exception {
        try (Peers.JdkServer server = new Peers.JdkServer("server.p12");
                SSLSocket client = connect(Peers.context("client.p12", "trust.p12"), server.port())) {
            CompletableFuture<String> completed = new CompletableFuture<>();
            // The listener fires once the handshake completes, which the first write triggers; the
            // suite is awaited for up to ten seconds.
            client.addHandshakeCompletedListener(event -> completed.complete(event.getCipherSuite()));
            assertEquals("first", echo(client, "first"));
            assertEquals("second", echo(client, "second"));
            assertEquals("SSL_RSA_WITH_NULL_SHA", completed.get(10, SECONDS));
            assertEquals(new X500Principal("CN=localhost"), client.getSession().getPeerPrincipal());
        }
    }

    @Test
    public void layeredSocketHandshakesOverAPlainSocketAndClosesIt() throws Exception {
        try (Peers.JdkServer server = new Peers.JdkServer("server.p12");
                Socket plain = new Socket("127.0.0.1", server.port())) {
            SSLSocket client = (SSLSocket) Peers.context("client.p12", "trust.p12").getSocketFactory()
                    .createSocket(plain, "127.0.0.1", server.port(), true);
            client.setEnabledCipherSuites(Peers.NULL_SUITES);
            assertEquals("layered", echo(client, "layered"));
            client.close();
            assertTrue(plain.isClosed());
        }
    }

    @Test
    public void renegotiationFromTheClientGivesTheServerANewSession() throws Exception {
        try (Peers.JdkServer server = new Peers.JdkServer("server.p12");
                SSLSocket client = connect(Peers.context("client.p12", "trust.p12"), server.port())) {
            assertEquals("before", echo(client, "before"));
            byte[] first = server.session.getId();
            // Invalidating the session stops startHandshake from resuming it, so the renegotiation
            // is a full handshake that gives the server a new session id.
            client.getSession().invalidate();
            client.startHandshake();
            // Data sent around the new handshake must still echo.
            assertEquals("during", echo(client, "during"));
            assertEquals("after", echo(client, "after"));
            assertFalse(Arrays.equals(first, server.session.getId()));
        }
    }

    @Test
    public void secondConnectionResumesTheCachedSession() throws Exception {
        // Both connections use one context, so the second can find the first session in the
        // context's client cache.
        SSLContext context = Peers.context("client.p12", "trust.p12");
        try (Peers.JdkServer server = new Peers.JdkServer("server.p12")) {
            byte[][] ids = new byte[2][];
            for (int i = 0; i < ids.length; i++) {
                try (SSLSocket client = connect(context, server.port())) {
                    assertEquals("line " + i, echo(client, "line " + i));
                    ids[i] = client.getSession().getId();
                }
            }
            assertArrayEquals(ids[0], ids[1]);
            assertArrayEquals(ids[1], server.session.getId());
        }
    }

    @Test
    public void clientRefusesAServerItDoesNotTrust() throws Exception {
        try (Peers.JdkServer server = new Peers.JdkServer("rogue.p12");
                SSLSocket client = connect(Peers.context("client.p12", "trust.p12"), server.port())) {
            // The test expects trust.p12 not to vouch for rogue.p12, so the handshake must fail.
            client.startHandshake();
            fail("untrusted server accepted");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void certificateSplitAcrossRecordsIsReadWhole() throws Exception {
        try (Peers.JdkServer server = new Peers.JdkServer("large.p12");
                SSLSocket client = connect(Peers.context("client.p12", "large.p12"), server.port())) {
            assertEquals("split", echo(client, "split"));
            // Over 16384 bytes, the most one record's plaintext may hold, so the Certificate
            // message must have arrived in several records.
            assertTrue(client.getSession().getPeerCertificates()[0].getEncoded().length > 16384);
        }
    }
}
