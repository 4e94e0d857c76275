package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class ConnectionTest {

    /** Reads one record off a plain peer: {type, major, minor, body...}. */
    static byte[] readRecord(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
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
                    peer.getOutputStream().write(new byte[] { 99, 3, 0, 0, 2, 1, 2 });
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
            int at = 3 + 4 + 2 + 32;                 // header, version, random
            at += 1 + record[at];                     // session id
            int suites = (record[at] & 0xff) << 8 | record[at + 1] & 0xff;
            boolean offered = false;
            for (int i = at + 2; i < at + 2 + suites; i += 2) {
                offered |= record[i] == 0 && record[i + 1] == 2;   // SSL_RSA_WITH_NULL_SHA
            }
            assertTrue("enabled suite offered", offered);
        }
    }
}
