package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class EngineTest {

    @Test
    public void clientEngineWrapsItsHelloAndClosesWithCloseNotify() throws Exception {
        SSLEngine client = Peers.context("client.p12", "trust.p12").createSSLEngine("127.0.0.1", 443);
        client.setUseClientMode(true);
        client.setEnabledCipherSuites(Peers.NULL_SUITES);
        ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());

        SSLEngineResult hello = client.wrap(new ByteBuffer[0], net);
        assertTrue(hello.bytesProduced() > 0);
        assertEquals("handshake record", 22, net.get(0));
        assertEquals("client_hello", 1, net.get(5));
        assertEquals(SSLEngineResult.HandshakeStatus.NEED_UNWRAP, client.getHandshakeStatus());

        client.closeOutbound();
        net.clear();
        SSLEngineResult close = client.wrap(new ByteBuffer[0], net);
        assertEquals(SSLEngineResult.Status.CLOSED, close.getStatus());
        assertEquals("alert record", 21, net.get(0));
        assertEquals("close_notify", 0, net.get(6));
        assertTrue(client.isOutboundDone());
    }

    @Test
    public void serverEngineRefusesABadRecord() throws Exception {
        SSLEngine server = Peers.context("server.p12", "trust.p12").createSSLEngine();
        server.setUseClientMode(false);
        ByteBuffer app = ByteBuffer.allocate(server.getSession().getApplicationBufferSize());
        try {
            server.unwrap(ByteBuffer.wrap(new byte[] { 99, 3, 0, 0, 2, 1, 2 }), app);
            fail("bad record accepted");
        } catch (SSLException expected) {
        }
    }
}
