/*
 * Drives the provider's SSLEngine directly on ByteBuffers and reads the records it writes by their
 * wire layout. The engines come from Peers.context with this provider's key and trust managers.
 * The last test pairs the client with the JDK's own server engine, held to SSL 3.0 and the NULL
 * suite, and passes records between them by hand. In each round the client wraps at most one
 * record, the server unwraps and wraps all it can, and the client unwraps all it was sent, until
 * both texts have arrived.
 */
package com.ibm.jsse2;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class EngineTest {

    @Test
    public void clientEngineWrapsItsHelloAndClosesWithCloseNotify() throws Exception {
        SSLEngine client = Peers.context("client.p12", "trust.p12").createSSLEngine("127.0.0.1", 443);
        client.setUseClientMode(true);
        client.setEnabledCipherSuites(Peers.NULL_SUITES);
        // Sized to the session's packet buffer size, the most one wrap can write as a record, so
        // neither wrap below runs out of room.
        ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());

        // No application data is given, yet the engine must start the handshake, so this first
        // wrap writes the ClientHello.
        SSLEngineResult hello = client.wrap(new ByteBuffer[0], net);
        assertTrue(hello.bytesProduced() > 0);
        // A record starts with its content type, and 22 is a handshake record in SSL and TLS.
        assertEquals("handshake record", 22, net.get(0));
        // The five-byte record header holds the type, two version bytes and two length bytes; the
        // handshake message type follows it, and 1 is client_hello.
        assertEquals("client_hello", 1, net.get(5));
        // Having sent its hello, the client can only go on once the server's reply has been
        // unwrapped.
        assertEquals(SSLEngineResult.HandshakeStatus.NEED_UNWRAP, client.getHandshakeStatus());

        client.closeOutbound();
        // The asserts read absolute positions, so the buffer is reset and the alert is written
        // from index 0.
        net.clear();
        SSLEngineResult close = client.wrap(new ByteBuffer[0], net);
        // Once closeOutbound has been called, wrap sends the close_notify and reports CLOSED.
        assertEquals(SSLEngineResult.Status.CLOSED, close.getStatus());
        // Record type 21 is an alert; its body is a level byte at index 5 and a description byte
        // at index 6, where 0 is close_notify.
        assertEquals("alert record", 21, net.get(0));
        assertEquals("close_notify", 0, net.get(6));
        assertTrue(client.isOutboundDone());
    }

    @Test
    public void anEmptySourceBufferStartsTheHandshake() throws Exception {
        SSLEngine client = Peers.context("client.p12", "trust.p12").createSSLEngine("127.0.0.1", 443);
        client.setUseClientMode(true);
        ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
        // A zero-length source buffer, rather than an empty array, must start the handshake the
        // same way.
        assertTrue(client.wrap(ByteBuffer.allocate(0), net).bytesProduced() > 0);
        assertEquals("client_hello", 1, net.get(5));
    }

    @Test
    public void serverEngineRefusesABadRecord() throws Exception {
        SSLEngine server = Peers.context("server.p12", "trust.p12").createSSLEngine();
        server.setUseClientMode(false);
        ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        try {
            // The five header bytes are followed by the two body bytes that the length field 0,2
            // declares, so the record is complete; only its content type, 99, is none of the
            // record types 20 to 23.
            server.unwrap(ByteBuffer.wrap(new byte[] { 99, 3, 0, 0, 2, 1, 2 }), app);
            fail("bad record accepted");
        } catch (SSLException expected) {
        }
    }

    /**
     * Runs every pending delegated task on this thread; while any is pending the engine reports
     * NEED_TASK and its handshake does not move on.
     */
    private static void runTasks(SSLEngine engine) {
        for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
            task.run();
        }
    }

    @Test
    public void clientEngineHandshakesWithTheJdkEngineAndCarriesTextBothWays() throws Exception {
        SSLEngine client = Peers.context("client.p12", "trust.p12").createSSLEngine("127.0.0.1", 443);
        client.setUseClientMode(true);
        client.setEnabledCipherSuites(Peers.NULL_SUITES);
        SSLEngine server = Peers.jdkContext("server.p12").createSSLEngine();
        server.setUseClientMode(false);
        // The JDK engine is limited to SSL 3.0 here; Peers' static block has cleared
        // jdk.tls.disabledAlgorithms, which otherwise rules out both SSL 3.0 and the NULL suites.
        server.setEnabledProtocols(new String[] { "SSLv3" });
        server.setEnabledCipherSuites(Peers.NULL_SUITES);

        // These hold records between rounds; they stay in write mode, and each round flips them to
        // be read and compacts them back.
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16), toClient = ByteBuffer.allocate(1 << 16);
        ByteBuffer fromClient = US_ASCII.encode("to server"), fromServer = US_ASCII.encode("to client");
        ByteBuffer serverApp = ByteBuffer.allocate(1 << 16);
        StringBuilder clientApp = new StringBuilder();
        // At most 20 rounds, ending early once the server has received bytes and the client some
        // text; the cap stops a stalled handshake from looping forever.
        for (int round = 0; round < 20 && (serverApp.position() == 0 || clientApp.length() == 0); round++) {
            // this engine leaves each result buffer ready to read, and takes data once it has handshaken
            runTasks(client);
            HandshakeStatus status = client.getHandshakeStatus();
            // && binds tighter than ||, so the client wraps when the handshake asks for it, or,
            // once the handshake is done, while its own text remains.
            if (status == HandshakeStatus.NEED_WRAP
                    || status == HandshakeStatus.NOT_HANDSHAKING && fromClient.hasRemaining()) {
                ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
                // During the handshake an empty source array makes wrap send handshake data only,
                // which keeps fromClient for after it.
                client.wrap(status == HandshakeStatus.NEED_WRAP ? new ByteBuffer[0] : new ByteBuffer[] { fromClient }, net);
                // Copies just the bytes this wrap produced, since the engine hands net back ready
                // to read.
                toServer.put(net);
            }
            toServer.flip();
            // A result that consumed nothing means toServer holds no whole record; tasks run after
            // each record so the server's handshake moves on.
            while (server.unwrap(toServer, serverApp).bytesConsumed() > 0) {
                runTasks(server);
            }
            // compact keeps a partial record for the next round and returns the buffer to write
            // mode.
            toServer.compact();
            // Wraps until the server has nothing more to send: handshake messages first, then "to
            // client" once the handshake allows application data.
            while (server.wrap(fromServer, toClient).bytesProduced() > 0) {
            }
            toClient.flip();
            while (toClient.hasRemaining()) {
                // A fresh buffer per record lets the text be read from index 0 for bytesProduced
                // bytes.
                ByteBuffer app = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
                SSLEngineResult result = client.unwrap(toClient, app);
                clientApp.append(new String(app.array(), 0, result.bytesProduced(), US_ASCII));
                runTasks(client);
                // Nothing consumed means only part of a record has arrived; it stays in toClient
                // for the next round.
                if (result.bytesConsumed() == 0) {
                    break;
                }
            }
            toClient.compact();
        }
        // serverApp was filled in write mode, so flip bounds it to the bytes received before
        // decoding.
        serverApp.flip();
        assertEquals("to server", US_ASCII.decode(serverApp).toString());
        assertEquals("to client", clientApp.toString());
    }
}
