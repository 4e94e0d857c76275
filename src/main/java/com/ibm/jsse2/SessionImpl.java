/*
 * Holds the state of one negotiated SSL session: protocol version, cipher suite, ID, certificates,
 * master secret and application values. It implements SSLSession. A session is built with a random
 * or a given ID, cached by SessionCache.putSession, which sets its owner once, and invalidate
 * marks it not resumable and removes it from the owner's tables. Application values are stored
 * under SecurityContextKey objects built from their names, and getValueNames lists only names
 * whose key context equals the current security context. Certificate getters return clones of the
 * stored arrays.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPermission;

final class SessionImpl implements javax.net.ssl.SSLSession {

	private static final byte       COMPRESSION_NULL = 0;

	/**
	 * Shared placeholder session; invalidate returns at once for it, so it can never be removed or
	 * marked invalid.
	 */
	static final SessionImpl        INVALID = new SessionImpl ();

	private final CipherSuite       cipherSuite;
    private final ProtocolVersion   version;
    private final OpaqueBytes       id;
    private X509Certificate[]       peerCertificates;
    private byte                    compressionMethod;
	private byte[]                  masterSecret;

	/**
	 * Fixed at construction; SessionCache computes expiry from this value.
	 */
	private final long              creationTime = System.currentTimeMillis ();

	/**
	 * Zero means never set, and getLastAccessedTime then reports creation time instead.
	 */
	private long                    lastAccessedTime = 0L;

	private final String            peerHost;

	private final int               peerPort;

	private SessionCache            owner;

	/**
	 * Taken from the static counter; used only in toString and debug output.
	 */
	private int                     sessionNumber;
	
	private boolean                 accessed;
	
	private boolean                 invalidated;

	private X509Certificate[]       localCertificates;

	/**
	 * Shared by all instances; each constructor call increments it, so numbering starts at 1.
	 */
	private static int              counter = 0;

	/**
	 * Passed into OpaqueBytes along with the random source when an ID is generated; nothing in
	 * this class changes it.
	 */
	private static boolean          useSecureRandom = true;

    private static final DebugLogger      debug = DebugLogger.getInstance (decode (""));

    private Hashtable               values;


	/*
	 * Used only to create INVALID session object.
	 */
	private SessionImpl () {
		// Builds the placeholder with an unknown protocol, a null suite, an ID made without a
		// random source, no host and port -1.
		this(ProtocolVersion.UNKNOWN, CipherSuite.NULL_NULL_NULL, new OpaqueBytes (false, null), null, -1);
	}

	SessionImpl (ProtocolVersion version, CipherSuite cipherSuite, SecureRandom random, String peerHost, int peerPort) {
		this(version, cipherSuite, new OpaqueBytes (useSecureRandom, random), peerHost, peerPort);
	}

	SessionImpl (ProtocolVersion version, CipherSuite cipherSuite, OpaqueBytes sessionId, String peerHost, int peerPort) {
		this.values = new Hashtable ();
		this.version = version;
		id = sessionId;
		peerCertificates = null;
		compressionMethod = COMPRESSION_NULL;
		this.cipherSuite = cipherSuite;
		masterSecret = null;
		this.peerHost = peerHost;
		this.peerPort = peerPort;
		sessionNumber = ++counter;
		if (debug != null && DebugLogger.isEnabled (decode (""))) {
			System.out.println (decode ("") + this);
		}
	}

	void setMasterSecret (byte[] masterSecret) {
		// Set once: the first value is kept and later calls are ignored. The array is stored
		// without a copy.
		if (this.masterSecret == null)
			this.masterSecret = masterSecret;
	}

	byte[] getMasterSecret () {
		return masterSecret;
	}

	void setPeerCertificates (X509Certificate[] peerCertificates) {
		// Same set-once rule as the master secret; the array is not copied.
		if (this.peerCertificates == null)
			this.peerCertificates = peerCertificates;
	}

	void setLocalCertificates (X509Certificate[] localCertificates) {
		this.localCertificates = localCertificates;
    }

	boolean isResumable () {
	    // A session with a missing or empty ID, or one already invalidated, cannot be resumed;
	    // isValid reports the same result.
	    return id != null && id.size () != 0 && !invalidated;
	}

	public byte[] getId () {
		return id.getBytes ();
	}
    
	boolean isAccessed () {
		return accessed;
	}

	void setAccessed (boolean accessed) {
		this.accessed = accessed;
	}

	public javax.net.ssl.SSLSessionContext getSessionContext () {
	    SecurityManager sm;
		if ((sm = System.getSecurityManager()) != null) {
			// The permission check runs before the owning cache is exposed. The owner is null for
			// sessions never cached or already invalidated.
			sm.checkPermission(new SSLPermission(decode ("")));
		}
		return owner;
	}

	OpaqueBytes getSessionId () {
		return id;
	}

	CipherSuite getCipherSuiteInfo () {
		return cipherSuite;
	}

	public String getCipherSuite () {
		return getCipherSuiteInfo ().name;
	}
    
	ProtocolVersion getProtocolVersion () {
		return version;
	}

	public String getProtocol () {
		return getProtocolVersion ().name;
	}

	byte getCompressionMethod () {
		return compressionMethod;
	}

	public int hashCode () {
		// Hashing and equality both depend only on the session ID, so two sessions with the same
		// ID are equal.
		return id.hashCode ();
	}

	public boolean equals (Object obj) {
		if (obj == this)
			return true;
		else
		if (obj instanceof SessionImpl) {
			SessionImpl other = (SessionImpl)obj;
			return id != null && id.equals (other.getSessionId ());
		}
		else {
		    return false;
		}
	}

	public Certificate[] getPeerCertificates () throws javax.net.ssl.SSLPeerUnverifiedException {
        try {
            if (peerCertificates == null) {
                throw new javax.net.ssl.SSLPeerUnverifiedException (decode (""));
            }
            // A clone is returned so callers cannot alter the stored chain.
            return peerCertificates.clone ();
        }
        catch (Throwable t) {throw rethrowUnchecked (t);}
	}

	public Certificate[] getLocalCertificates () {
        try {
            return localCertificates == null ? null : localCertificates.clone ();
        }
        catch (Throwable t) {throw rethrowUnchecked (t);}
	}

    public javax.security.cert.X509Certificate[] getPeerCertificateChain () throws javax.net.ssl.SSLPeerUnverifiedException {
		if (peerCertificates == null) {
			throw new javax.net.ssl.SSLPeerUnverifiedException (decode (""));
		}
        // Each certificate is converted to the legacy javax.security.cert type through its encoded
        // form; any failure is reported as SSLPeerUnverifiedException.
        javax.security.cert.X509Certificate[] tmp = new javax.security.cert.X509Certificate[peerCertificates.length]; 
		for (int i = 0; i < peerCertificates.length; i++) {
			try {
				tmp[i] = javax.security.cert.X509Certificate.getInstance (peerCertificates[i].getEncoded ());
			}
			catch (CertificateEncodingException cee) {
				throw new javax.net.ssl.SSLPeerUnverifiedException (cee.getMessage ());
			}
			catch (javax.security.cert.CertificateException ce2) {
				throw new javax.net.ssl.SSLPeerUnverifiedException (ce2.getMessage ());
			}
		}
		return tmp;
	}

	public X509Certificate[] getX509PeerCertificates () throws javax.net.ssl.SSLPeerUnverifiedException {
        try {
            if (peerCertificates != null) {
                return peerCertificates.clone ();
            }
            throw new javax.net.ssl.SSLPeerUnverifiedException (decode (""));
        }
        catch (Throwable t) {throw rethrowUnchecked (t);}
	}

	public long getCreationTime () {
		return creationTime;
	}

	public long getLastAccessedTime () {
		// Example: a session never marked accessed reports its creation time, so cache trimming
		// ranks it by age.
		return lastAccessedTime != 0L ? lastAccessedTime : creationTime;
	}

	void setLastAccessedTime (long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public InetAddress getPeerAddress () {
		try {
			// Resolves the host on every call; an unknown host gives null instead of an exception.
			return InetAddress.getByName (peerHost);
		}
		catch (UnknownHostException exception) {
			return null;
		}
	}

	public String getPeerHost () {
		return peerHost;
	}

	public int getPeerPort () {
		return peerPort;
	}

	public boolean isValid () {
		return isResumable ();
	}

	public java.security.Principal getPeerPrincipal () throws javax.net.ssl.SSLPeerUnverifiedException {
		// The first certificate in the chain supplies the principal; with no peer certificates the
		// call throws SSLPeerUnverifiedException.
		return getX509PeerCertificates ()[0].getSubjectX500Principal ();
	}

	public java.security.Principal getLocalPrincipal () {
		return localCertificates == null || localCertificates.length == 0 ? null : localCertificates[0].getSubjectX500Principal ();
	}

	// the largest record: 16384 bytes of data plus room for MAC and padding, as the engine sizes it
	public int getPacketBufferSize () {
		return 16384 + 2048;
	}

	public int getApplicationBufferSize () {
		return 16384;
	}

	void setOwner (SessionCache owner) {
		// The first owner wins; invalidate later clears it to null.
		if (this.owner == null)
			this.owner = owner;
	}

	/**
	 * Synchronized with the field cleared after removal, so repeated calls remove the session from
	 * the cache only once.
	 */
	public synchronized void invalidate () {
	    if (this == INVALID) {
	        return;
        }

		invalidated = true;
		if (debug != null && DebugLogger.isEnabled (decode (""))) {
            System.out.println (decode ("") + this);
        }
		if (owner != null) {
			owner.removeSession (id);
			owner = null;
		}
	}

	public void putValue (String aKey, Object value) {
		if (aKey == null || value == null)
			throw new IllegalArgumentException (decode (""));
	    SecurityContextKey key = new SecurityContextKey (aKey);
		// The previous value is sent valueUnbound before the new one gets valueBound; putting the
		// same object again unbinds it and then binds it.
		Object obj = values.put (key, value);
	    if (obj instanceof javax.net.ssl.SSLSessionBindingListener) {
			javax.net.ssl.SSLSessionBindingEvent event = new javax.net.ssl.SSLSessionBindingEvent (this, aKey);
		    ((javax.net.ssl.SSLSessionBindingListener)obj).valueUnbound (event);
		}
		if (value instanceof javax.net.ssl.SSLSessionBindingListener) {
			javax.net.ssl.SSLSessionBindingEvent event = new javax.net.ssl.SSLSessionBindingEvent (this, aKey);
			((javax.net.ssl.SSLSessionBindingListener)value).valueBound (event);
		}
	}

	public Object getValue (String aKey) {
	    if (aKey == null) {
			throw new IllegalArgumentException (decode (""));
        }
	    SecurityContextKey key = new SecurityContextKey (aKey);
		// The key is built from the name in the same way as in putValue, so a value is found only
		// when the two keys are equal.
		return values.get (key);
	}

	public void removeValue (String aKey) {
	    if (aKey == null) {
			throw new IllegalArgumentException (decode (""));
        }
	    SecurityContextKey key = new SecurityContextKey (aKey);
		Object obj = values.remove (key);
	    if (obj instanceof javax.net.ssl.SSLSessionBindingListener) {
			javax.net.ssl.SSLSessionBindingEvent event = new javax.net.ssl.SSLSessionBindingEvent (this, aKey);
		    ((javax.net.ssl.SSLSessionBindingListener)obj).valueUnbound (event);
		}
	}

	public String[] getValueNames () {
		Vector strings = new Vector ();
        Object current = SecurityContextKey.currentSecurityContext ();
        Enumeration enumeration = values.keys ();
        while (enumeration.hasMoreElements ()) {
            SecurityContextKey key = (SecurityContextKey)enumeration.nextElement ();
            // Names stored under another security context are left out.
            if (current.equals (key.getContext ())) {
                strings.addElement (key.getKey ());
            }
        }
		String str[] = new String[strings.size ()];
		strings.copyInto (str);
		return str;
	}

	public String toString () {
		return new StringBuffer ().append (decode ("")).append (sessionNumber).append (decode ("")).append (getCipherSuite ()).append ("").toString ();
	}

	public void finalize() {
		// Removing each value sends valueUnbound to listeners. Only names whose context equals the
		// one current on the finalizing thread are removed.
		String names[] = getValueNames ();
		for (int i = 0; i < names.length; i++)
			removeValue (names[i]);
	}
    
    /*
     * Reverses the XOR obfuscation of string constants.
     */
    private static String decode (String value) {
        char[] chars = value.toCharArray ();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String (chars);
    }

    /**
     * The unchecked generic cast lets any caught Throwable, including a checked
     * SSLPeerUnverifiedException, be rethrown unchanged. The method always throws, so callers'
     * throw statements never run.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable throwable) throws T {throw (T)throwable;}
}
