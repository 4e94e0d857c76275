package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextImpl extends SSLContextSpi {

    public SSLContextImpl () {
        enabledProtocols = ProtocolVersion.aliasesV2;
    }    
    
    public SSLContextImpl(String[] s) {
		enabledProtocols = s;
	}

    private static SSLContextImpl instance;

    // wraps the key managers passed to engineInit
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;

    private SecureRandom secureRandom;
    private KeyPairCache keyPairCache = new KeyPairCache();

    private SessionCache clientSessionContext = new SessionCache();
    private SessionCache serverSessionContext = new SessionCache();
    
    /**
     * Protocols enabled for the sockets created from this context.
     * The default value is ProtocolVersion.aliasesV2.
     * 
     * @see ProtocolVersion#aliasesV2
     */
    String[] enabledProtocols;

    final private static DebugLogger debugLog = DebugLogger
            .getInstance(decodeString(""));

	private boolean engineReady = false;

    /**
     * Initializes the context from the specified set of factory
     * parameters, using the specified seed.
     *
     * @param keyManagers are the sources of authentication
     *  keys or <code>null</code>
     * @param trustManagers are the sources of peer authentication
     *  trust decisions or <code>null</code>
     * @param secureRandom is the seed for any random numbers
     *  used by this context or <code>null</code>
     * @exception KeyManagementException if no random number generator
     *  can be obtained
     */
     protected void engineInit(
            KeyManager[] keyManagers,
            TrustManager[] trustManagers,
            SecureRandom secureRandom)
    throws KeyManagementException
    {
        keyManager = new DelegatingKeyManager (keyManagers);  
        
        if(trustManagers == null)
        {
            try
            {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(decodeString("")); //$NON-NLS-1$
                factory.init((KeyStore) null);
                TrustManager[] trustManagersLoaded = factory.getTrustManagers();
                trustManagers = trustManagersLoaded;
            }
            catch(Exception ex)
            {
                // intentionally empty; the trust managers stay null
            }
        }
        trustManager = new TrustManagerWrapper(trustManagers);
        if (secureRandom == null) {
            try {
                secureRandom = CryptoFactory.getSecureRandom(decodeString(""));
            }
            catch (NoSuchAlgorithmException ex) {
                throw new KeyManagementException (decodeString("") + ex);
            }
        }
        this.secureRandom = secureRandom;
        if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
        }
        // draw once so that the generator is seeded now
        secureRandom.nextInt();
        if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
        }
		engineReady  = true;
    }

    /**
     * Returns a socket factory for this context.
     *
     * @return the factory
     * @exception IllegalStateException if the SSLContextImpl
     *  requires initialization and the engineInit() has not been called
     */
    protected SSLSocketFactory engineGetSocketFactory() {
		if (!engineReady) {
			throw new IllegalStateException(decodeString(""));
		}
		return new SSLSocketFactoryImpl(this);
    }

    /**
     * Returns a server socket factory for this context.
     *
     * @return the factory
     * @exception IllegalStateException if the SSLContextImpl
     *  requires initialization and the engineInit() has not been called
     */
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
		if (!engineReady) {
			throw new IllegalStateException(decodeString(""));
		}
		return new SSLServerSocketFactoryImpl(this);
    }

    /**
     * Returns a new engine of this context.
     */
    protected SSLEngine engineCreateSSLEngine() {
        return new SSLEngineImpl(this);
    }

    /**
     * Returns a new engine of this context for the given peer.
     *
     * @param host the peer host name
     * @param port the peer port
     */
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineImpl(this, host, port);
    }

    /**
     * Returns the client session context, which represents
     * the set of SSL sessions available for use during the
     * handshake phase of client-side SSL sockets. Servers
     * will not normally make use of these session contexts.
     *
     * @return the session context
     */
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientSessionContext;
    }

    /**
     * Returns the server session context, which represents
     * the set of SSL sessions available for use during the
     * handshake phase of server-side SSL sockets. Clients
     * will not normally make use of these session contexts.
     *
     * @return the session context
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverSessionContext;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }
    X509KeyManager getKeyManager () {
        return keyManager;
    }
    X509TrustManager getTrustManager () {
        return trustManager;
    }
    KeyPairCache getKeyPairCache () {
        return keyPairCache;
    }
    
    static synchronized SSLContextImpl getDefault()
    {
            if (instance != null)
            {
                return instance;
            } 
            try
            {
                if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + KeyManagerFactory.getDefaultAlgorithm());
                }
                String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
                KeyManagerFactory factory = KeyManagerFactory.getInstance(defaultAlgorithm);
                factory.init(null, null);
                KeyManager kma[] = factory.getKeyManagers();                
                TrustManagerFactory factory2 = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory2.init((KeyStore) null);
                TrustManager tma2[] = factory2.getTrustManagers();
                if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(decodeString(""));
                }
                SSLContextImpl sslContextImpl;
                                  
                // in compatibility mode a single protocol is enabled
                if (ProviderNames.isCompatibilityMode())
                {
                        String[] enabledProts={decodeString("")};
                        sslContextImpl = new SSLContextImpl(enabledProts);
                }
                else
                {
                        sslContextImpl = new SSLContextImpl();
                }
                
                sslContextImpl.engineInit(kma, tma2, null);
				instance= sslContextImpl;
            }
            catch (RuntimeException ex)
            {
                if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + ex);
                }
                throw ex; // don't wrap useful errors
            }
            catch (Exception ex) {
                if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + ex);
                }
                throw new RuntimeException(decodeString("") + ex.getMessage());
            }
            catch (Error err) { 
                if ((debugLog != null) && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + err);
                }
                throw err; // pass it on
            }
        return instance;
    }
    

    /**
     * Decodes a string obfuscated with a repeating five-key XOR.
     */
    private static String decodeString(String target) {
        char allChars[] = target.toCharArray();
        int bound = allChars.length;
        char char1;
        int offset = 0;
        boolean skipTest = bound != 1;
        while ((skipTest) ? (offset < bound) : true) {
            skipTest = false;
            char1 = allChars[offset];
            switch (offset % 5) {
                case 0 :
                    allChars[offset] = (char) (char1 ^ 82);
                    break;
                case 1 :
                    allChars[offset] = (char) (char1 ^ 34);
                    break;
                case 2 :
                    allChars[offset] = (char) (char1 ^ 120);
                    break;
                case 3 :
                    allChars[offset] = (char) (char1 ^ 78);
                    break;
                default :
                    allChars[offset] = (char) (char1 ^ 55);
                    break;
            }
            offset = offset + 1;
            skipTest = bound > 0;
        }
        return new String(allChars);
    }
}
