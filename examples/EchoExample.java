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

import com.ibm.jsse2.KeyStoreManagerFactory;
import com.ibm.jsse2.SSLContextImpl;
import com.ibm.jsse2.TrustManagerFactoryImpl;

/** Echoes one line over a TLS connection between this provider's own client and server on 127.0.0.1. */
public class EchoExample {

    // the suites whose ciphers can be created here (see the README)
    static final String[] SUITES = { "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_MD5" };

    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("examples/example.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = new KeyManagerFactory(new KeyStoreManagerFactory(), null, "X509") { };
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = new TrustManagerFactory(new TrustManagerFactoryImpl(), null, "X509") { };
        tmf.init(keyStore);
        SSLContext context = new SSLContext(new SSLContextImpl(), null, "TLS") { };
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setEnabledCipherSuites(SUITES);
            Thread echo = new Thread(() -> {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                    PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
                    out.println(in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        server.close();             // resets the waiting client
                    } catch (Exception ignored) {
                    }
                }
            });
            echo.start();
            try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                    .createSocket("127.0.0.1", server.getLocalPort())) {
                client.setEnabledCipherSuites(SUITES);
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out.println("hello over TLS");
                System.out.println("echoed: " + in.readLine());
                System.out.println("protocol: " + client.getSession().getProtocol());
                System.out.println("cipher suite: " + client.getSession().getCipherSuite());
            }
            echo.join();
        }
    }
}
