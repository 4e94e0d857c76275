/*
 * Server socket that stores an SSLContextImpl and per-socket settings (enabled suites and
 * protocols, client-auth mode, client/server mode, session creation) and passes them to each
 * SSLSocketImpl that accept() creates. Before it accepts, checkHandshake builds a throwaway
 * server-side socket and asks its ServerHandshaker to try the enabled cipher suites. Success is
 * cached in usableSuiteFound, and setEnabledCipherSuites clears it. Settings changed after a
 * socket has been accepted affect only later accepts.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

final class SSLServerSocketImpl extends SSLServerSocket {
	
	/* our default context plus any per connection context state */
	private SSLContextImpl context;
	
	// 0 = none, 1 = requested, 2 = required
	private byte clientAuthMode = SSLSocketImpl.CLIENT_AUTH_NONE;
	
	// the inverse of getUseClientMode()
	private boolean serverMode = true;
	
	/* server session creation is on by default */
	private boolean sessionCreation = true;

	/* enabled cipher suites */
	private CipherSuiteList cipherSuites = null;
	
	/**
	 * Filled by initialize from the context's enabledProtocols; replaced whole by
	 * setEnabledProtocols.
	 */
	private ProtocolList protocols = null;
	
	// set once a cipher suite has been found usable
	private boolean usableSuiteFound = false;
	
	/**
	 * Every constructor lets the superclass bind first and then calls initialize, so a null
	 * context fails only after the port has been bound.
	 */
	SSLServerSocketImpl(int port, int backlog, SSLContextImpl context )
	throws IOException, SSLException {
		super(port, backlog);
		this.initialize(context);
	}
	
	SSLServerSocketImpl(int port, int backlog, InetAddress inetAddress, SSLContextImpl context)
	throws IOException {
		super(port, backlog, inetAddress);
		this.initialize(context);
	}
	
	SSLServerSocketImpl(SSLContextImpl context) throws IOException {
		super();
		this.initialize(context);
	}
	
	private void initialize(SSLContextImpl context1)
	throws SSLException
	{
        if (context1 == null) {
            throw new SSLException(decodeString(""));   
        }
        context = context1;
        // Each server socket starts from the default enabled list, not from anything held by the
        // context.
        cipherSuites = CipherSuiteList.getDefaultEnabled();
        protocols = new ProtocolList(context1.enabledProtocols);
	}
	
	public String[] getSupportedCipherSuites () {
		CipherSuiteList.warmUp();
		return CipherSuiteList.getAllUsable().getNames();
	}
	
	public synchronized String[] getEnabledCipherSuites () {
		CipherSuiteList suites = cipherSuites;
		// The names returned come from withoutScsv(), so they may differ from the list given to
		// setEnabledCipherSuites.
		suites = suites.withoutScsv();
		return suites.getNames();
	}
	
	public synchronized void setEnabledCipherSuites (String suites[]) {
		cipherSuites = new CipherSuiteList(suites);
		// Cleared so the next accept re-checks the new list.
		usableSuiteFound = false;
	}
    
    
	public String[] getSupportedProtocols()
	{
		return ProtocolList.getDefaultList().getProtocols();
	}
	
	public synchronized void setEnabledProtocols(String[] prot)
	{
		// Does not clear usableSuiteFound, so a suite that passed the check earlier is not
		// re-checked against the new protocols.
		protocols = new ProtocolList(prot);
	}
	
	public synchronized String[] getEnabledProtocols()
	{
		return protocols.getProtocols();
	}
    
    /**
     * Need and want share one field, so turning either off resets both. For example,
     * setWantClientAuth(true) followed by setNeedClientAuth(false) leaves getWantClientAuth()
     * returning false.
     */
    public void setNeedClientAuth(boolean flag) {
        clientAuthMode = flag ? SSLSocketImpl.CLIENT_AUTH_NEEDED : SSLSocketImpl.CLIENT_AUTH_NONE;
    }

    public boolean getNeedClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEEDED;
    }

    public void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? SSLSocketImpl.CLIENT_AUTH_WANTED : SSLSocketImpl.CLIENT_AUTH_NONE;
    }
    public boolean getWantClientAuth() {
        return clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANTED;
    }
    
    public void setUseClientMode(boolean flag) {
       serverMode = !flag;
   }

   public boolean getUseClientMode() {
       return !serverMode;
   }
    
    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }
  
    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.net.ssl.SSLServerSocket#accept()
	 */
	public Socket accept () throws IOException {
		// The check runs before the socket is built. implAccept then attaches the accepted
		// connection, and only after that can initStreams set up the socket's streams.
		checkHandshake ();
		SSLSocketImpl socket = new SSLSocketImpl(context, serverMode, cipherSuites, clientAuthMode, sessionCreation, protocols);
		implAccept(socket);
		socket.initStreams ();
		return socket;
	}
    
    
    /**
     * Checks once that at least one enabled cipher suite can be negotiated;
     * throws SSLException otherwise.
     */
    private void checkHandshake ()
    throws IOException
    {
        // The lock keeps concurrent accepts from running the probe twice and orders the flag read
        // against setEnabledCipherSuites.
        synchronized(this) {
            // if a usable cipher suite has already been found, don't bother.
            if(usableSuiteFound) {
                return;
            }
            
            // In client mode the check is skipped entirely.
            if(serverMode == false) {
				return;
            }
        
            SSLSocketImpl socket = new SSLSocketImpl(context, serverMode,
                    cipherSuites, clientAuthMode, sessionCreation, protocols);
            ServerHandshaker handshaker = socket.getServerHandshaker ();
            // The outer loop runs once: the inner pass calls tryCipherSuite with keepGoing true,
            // and then keepGoing becomes false. With suites A and B, if A fails and B succeeds,
            // the flag is set, the probe socket is closed and the method returns.
            for(boolean keepGoing = true; keepGoing; /**/) {
                Iterator iter = cipherSuites.iterator ();
                while(iter.hasNext()) {
                    CipherSuite suite = ((CipherSuite) iter.next ());
                    if(handshaker.tryCipherSuite(suite, keepGoing)) {
                        // no need to retest it.
                        usableSuiteFound = true;
                        socket.close();
                        return;
                    }
                }
                keepGoing = false;
            }
            // When no suite is accepted, the probe socket is closed and the flag stays false, so
            // every later accept repeats the probe and throws again.
            socket.close ();
		    throw new SSLException(decodeString(""));
        }
    }

    public String toString() {
        return decodeString("") + super.toString() + "";        
    }


    /**
     * Decodes a string obfuscated with a repeating five-key XOR.
     */
    private static String decodeString(String target) {
        // Each char is XORed with one of five keys chosen by its index mod 5. The length is kept,
        // and applying the same keys twice gives back the input.
        char allChars[] = target.toCharArray();
        int bound = allChars.length;
        char char1;
        int offset = 0;
        boolean skipTest = bound > 1;
        while (offset < bound) {
            skipTest = false;
            char1 = allChars[offset];
            switch (offset % 5) {
                case 0 :
                    allChars[offset] = (char) (char1 ^ 39);
                    break;
                case 1 :
                    allChars[offset] = (char) (char1 ^ 16);
                    break;
                case 2 :
                    allChars[offset] = (char) (char1 ^ 23);
                    break;
                case 3 :
                    allChars[offset] = (char) (char1 ^ 34);
                    break;
                default :
                    allChars[offset] = (char) (char1 ^ 5);
                    break;
            }
            offset = offset + 1;
            skipTest = bound > 0;
        }
        return new String(allChars);
    }
    
}
