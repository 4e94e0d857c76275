package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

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
}
