/*
 * Runs a one-line echo over SSL 3.0 inside one process, with a SunJSSE server and this library's
 * client loading the same PKCS12 key store. The server takes its key from the store and the client
 * takes its trust anchors from it. The server socket listens on an ephemeral loopback port, and a
 * background thread accepts one connection and writes back the first line it reads. The main
 * thread connects, sends a line, and prints the echo, the negotiated suite and the server's
 * principal. The server socket must be open before the client connects, and main joins the echo
 * thread before closing it.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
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
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.ibm.jsse2.SSLContextImpl;
import com.ibm.jsse2.TrustManagerFactoryImpl;

/** Echoes one line over SSL 3.0 between this provider's client and the JDK's own TLS server on 127.0.0.1. */
public class EchoExample {

    // a suite whose cipher can be created here (see the README)
    static final String[] SUITES = { "SSL_RSA_WITH_NULL_SHA" };

    public static void main(String[] args) throws Exception {
        // the JDK disables SSL 3.0 and the NULL suites by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // Registered under the name BC, which ConfigFlags gives as the default provider this
        // library takes its algorithms from.
        Security.addProvider(new BouncyCastleProvider());
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // One key store serves both sides: its private key entry becomes the server's key and its
        // certificates the client's trust anchors; try-with-resources closes the file once it is
        // loaded.
        try (InputStream in = new FileInputStream("examples/example.p12")) {
            keyStore.load(in, password);
        }

        // the server: the JDK's own provider, holding the key
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        // No trust managers and no random are passed, so the server asks nothing of the client and
        // SSLContext falls back to its defaults for both.
        jdk.init(kmf.getKeyManagers(), null, null);

        // the client: this provider, trusting the CA that issued the server's certificate
        TrustManagerFactory tmf = new TrustManagerFactory(new TrustManagerFactoryImpl(), null, "X509") { };
        tmf.init(keyStore);
        // TrustManagerFactory and SSLContext have protected constructors, so both are built as
        // empty anonymous subclasses that wrap this library's implementations directly rather than
        // being looked up by provider name.
        SSLContext context = new SSLContext(new SSLContextImpl(), null, "TLS") { };
        context.init(null, tmf.getTrustManagers(), new SecureRandom());

        // Port 0 takes any free port, and a backlog of 1 is enough for the single client.
        try (SSLServerSocket server = (SSLServerSocket) jdk.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Only the server limits the protocol, and to SSLv3 alone, so any handshake that
            // succeeds is SSL 3.0.
            server.setEnabledProtocols(new String[] { "SSLv3" });
            server.setEnabledCipherSuites(SUITES);
            // accept() blocks until the client connects, so the server side runs on its own thread
            // while main drives the client.
            Thread echo = new Thread(() -> {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                    // Autoflush makes println send the echoed line before the socket closes; if
                    // readLine returns null, the text null is echoed.
                    new PrintWriter(peer.getOutputStream(), true).println(in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            echo.start();
            try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                    .createSocket("127.0.0.1", server.getLocalPort())) {
                // Set on the client too, because CipherSuite.isDefaultEnabled leaves out suites
                // with the null bulk cipher, so this suite is not in the client's default list.
                client.setEnabledCipherSuites(SUITES);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out.println("hello over TLS");
                System.out.println("echoed: " + in.readLine());
                System.out.println("cipher suite: " + client.getSession().getCipherSuite());
                System.out.println("peer: " + client.getSession().getPeerPrincipal());
            }
            // Waits for the echo thread to finish with its socket before the server socket is
            // closed.
            echo.join();
        }
    }
}
