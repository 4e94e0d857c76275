/*
 * Holds SSL sessions in two Hashtables, one keyed by session ID and one by lower-cased host and
 * port, and exposes them as an SSLSessionContext. A session expires once its creation time plus
 * the timeout has passed. Lookups go through validOrNull, which invalidates expired sessions, and
 * SessionImpl.invalidate calls removeSession to drop both entries. The size limit comes from a
 * system property, 100 when the property is unset, and trimTo enforces it by invalidating one
 * expired or least recently accessed session at a time. putSession trims first, then stores the
 * session and becomes its owner.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

final class SessionCache implements javax.net.ssl.SSLSessionContext {

	/**
	 * Lookups wrap the raw ID bytes in OpaqueBytes before get, matching how putSession stores the
	 * session's OpaqueBytes ID.
	 */
	private Hashtable sessionsById;

	/**
	 * A later session for the same host and port replaces the earlier one here, while the ID table
	 * keeps both.
	 */
	private Hashtable sessionsByHost;

	/**
	 * Zero means no limit; every trimming check tests for zero first.
	 */
	private int cacheSize;

	/**
	 * Zero means sessions never expire; the default 86400000 ms is 24 hours.
	 */
	private long timeoutMillis;
    
    private static final DebugLogger debug = DebugLogger.getInstance (decode (""));

	SessionCache () {
		sessionsById = new Hashtable ();
		sessionsByHost = new Hashtable ();
		cacheSize = readCacheSize ();
		timeoutMillis = 86400000L;
	}

	public javax.net.ssl.SSLSession getSession (byte[] sessionId) {
		// Yields null both for an unknown ID and for an expired session, which is invalidated on
		// the way out.
		return validOrNull ((javax.net.ssl.SSLSession)sessionsById.get (new OpaqueBytes (sessionId)));
	}

	public Enumeration getIds () {
		// IDs are copied into a Vector so the returned enumeration does not walk the live table;
		// expired sessions are skipped but not removed.
		Vector v = new Vector (sessionsById.size ());
		for (Enumeration e = sessionsById.keys (); e.hasMoreElements ();) {
			OpaqueBytes bytes = (OpaqueBytes)e.nextElement ();

			if (!isExpired ((javax.net.ssl.SSLSession)sessionsById.get (bytes)))
				v.addElement (bytes.getBytes ());
		}
		return v.elements ();
	}

	public void setSessionTimeout (int seconds) throws IllegalArgumentException {
		if (seconds < 0)
			throw new IllegalArgumentException ();
		// Multiplying by a long avoids int overflow, e.g. 3600 seconds becomes 3600000 ms. The new
		// value applies at once to sessions already stored, since expiry is computed from creation
		// time.
		timeoutMillis = seconds * 1000L;
        if (debug != null && DebugLogger.isEnabled (decode (""))) {
            System.out.println (decode ("") + seconds + decode (""));
        }
	}

	public int getSessionTimeout () {
		return (int)(timeoutMillis / 1000L);
	}

	public void setSessionCacheSize (int count) throws IllegalArgumentException {
		if (count < 0)
			throw new IllegalArgumentException ();
		cacheSize = count;
        if (debug != null && DebugLogger.isEnabled (decode (""))) {
            System.out.println (decode ("") + cacheSize);
        }
		// Lowering the limit trims right away; setting zero removes the limit and trims nothing.
		if (cacheSize != 0 && sessionsById.size () > cacheSize)
			trimTo (cacheSize);
	}

	public int getSessionCacheSize () {
		return cacheSize;
	}

	SessionImpl getSessionById (byte[] id) {
		return (SessionImpl)getSession (id);
	}

	SessionImpl getSessionByHost (String peerHost, int peerPort) {
		return (SessionImpl)validOrNull ((SessionImpl)sessionsByHost.get (hostKey (peerHost, peerPort)));
	}

	private String hostKey (String host, int port) {
		// Lower-casing the joined host and port makes host lookups case-insensitive.
		return new StringBuffer ().append (host).append ("").append (String.valueOf (port)).toString ().toLowerCase ();
	}

	void putSession (SessionImpl session) {
		// Trimming to one below the limit leaves room, e.g. with a limit of 100 and 100 stored,
		// trimTo(99) runs and the new session brings the count back to 100.
		if (cacheSize != 0 && sessionsById.size () >= cacheSize)
			trimTo (cacheSize - 1);
		sessionsById.put (session.getSessionId (), session);
		sessionsByHost.put (hostKey (session.getPeerHost (), session.getPeerPort ()), session);
		session.setOwner (this);
	}

	private synchronized void trimTo (int target) {
		int remaining;
		// Each pass scans every session and picks the first expired one, or else the one with the
		// oldest last-access time, then invalidates it. Invalidation removes it from the tables
		// through removeSession, and remaining becomes one less than the count, so passes repeat
		// until the count reaches target.
		for (int len = sessionsById.size (); len > target && target >= 0; len = remaining) {
			SessionImpl candidate = null;
            if (debug != null && DebugLogger.isEnabled (decode ("")))
                System.out.println (decode ("") + cacheSize);

			remaining = 0;
			for (Enumeration enum1 = sessionsById.elements (); enum1.hasMoreElements ();) {
				SessionImpl session;
				try {
					session = (SessionImpl)enum1.nextElement ();
				}
				catch (NoSuchElementException nsee) {
					// Ends the scan early if the enumeration runs out of elements while being
					// read.
					break;
				}
				if (isExpired (session)) {
					candidate = session;
					remaining = len;
					break;
				}
				// getLastAccessedTime falls back to creation time, so sessions never accessed are
				// ranked by their age.
				if (candidate == null || session.getLastAccessedTime () < candidate.getLastAccessedTime ())
					candidate = session;
				remaining++;
			}

			if (candidate != null && remaining > target) {
				if (debug != null && DebugLogger.isEnabled (decode ("")))
					System.out.println (decode ("") + candidate);
				candidate.invalidate ();
				remaining--;
			}
		}

	}

	void removeSession (OpaqueBytes id) {
		// The session is fetched before removal so its host key can be rebuilt for the second
		// table.
		SessionImpl tmp = (SessionImpl)sessionsById.get (id);
		sessionsById.remove (id);
		sessionsByHost.remove (hostKey (tmp.getPeerHost (), tmp.getPeerPort ()));
	}

	private int readCacheSize () {
		int csize = 0;
		try {
			// Reading the property inside doPrivileged lets it succeed under a security manager
			// with this class's own permissions.
			String value = (String)AccessController.doPrivileged (new PrivilegedAction () {

			        public Object run () {
                        return System.getProperties ().getProperty (decode (""));
			        }

                    // Reverses the XOR obfuscation of string constants.
                    private static String decode (String value) {
                        char[] chars = value.toCharArray ();
                        int i = 0;
                        while (i < chars.length) {
                            int key;
                            switch (i % 5) {
                                case 0:
                                    key = 96;
                                    break;
                                case 1:
                                    key = 43;
                                    break;
                                case 2:
                                    key = 36;
                                    break;
                                case 3:
                                    key = 75;
                                    break;
                                default:
                                    key = 15;
                                    break;
                            }
                            chars[i] = (char)(chars[i] ^ key);
                            i++;
                        }
                        return new String (chars);
                    }
			    }
            );
			// A missing property gives 100; an unparsable value throws, the exception is
			// swallowed, and csize stays 0, meaning no limit.
			csize = value == null ? 100 : Integer.valueOf (value).intValue ();
		}
		catch (Exception exception) {
        }
		// Negative values are also treated as zero, that is, no limit.
		if (csize <= 0)
			csize = 0;
		return csize;
	}

	javax.net.ssl.SSLSession validOrNull (javax.net.ssl.SSLSession session) {
		// Invalidating here also removes the session from both tables through its owner; a null
		// session passes through as null.
		if (isExpired (session)) {
			session.invalidate ();
			return null;
		}
		else {
			return session;
		}
	}

	boolean isExpired (javax.net.ssl.SSLSession session) {
		if (timeoutMillis == 0L)
			return false;
		// Example: created at time t with the 24-hour default, a session counts as expired from t
		// + 86400000 onward, since the test uses <=.
		if (session != null && session.getCreationTime () + timeoutMillis <= System.currentTimeMillis ())
			return true;
		else
			return false;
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
                    key = 8;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String (chars);
    }
}
