/*
 * Runs the server side of an SSL/TLS handshake. handleMessage parses each client handshake
 * message, and the client hello decides the protocol version, whether a cached session is resumed,
 * and the cipher suite. The server then writes its hello, certificate, key exchange, certificate
 * request and hello-done messages. tryCipherSuite picks the key material (certificate chain,
 * private key, ephemeral RSA or DH keys), and the client key exchange later consumes it. When
 * delegateTasks is set, slow steps are queued in pendingTasks as inner HandshakeTask classes, and
 * unwrapRecord and wrapRecord resume the flight from peerStatus once they finish; checks that need
 * the master secret before it exists wait in pendingChecks. handshakeStatus holds the highest
 * client message type seen and enforces message order, while renegotiationMode and the transport's
 * secure-renegotiation flag decide whether renegotiation and resumption are allowed.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class ServerHandshaker extends HandshakeState {

	/**
	 * Certificate chain and matching private key chosen by chooseServerKey for the current cipher
	 * suite; both stay null for anonymous DH suites.
	 */
	private X509Certificate[] serverCertChain;
	private PrivateKey serverPrivateKey;
	
	/**
	 * Set only on the lenient second pass of cipher selection, when a plain RSA or export RSA
	 * suite gets an ephemeral RSA key pair; it decides whether an RSA server key exchange message
	 * is sent.
	 */
	private boolean keyPairGenerated = false;
	/**
	 * True after a non-empty client certificate is accepted and false again once its certificate
	 * verify is handled; handleFinished rejects a finished message while it is still true.
	 */
	private boolean certVerifyPending = false;

	/**
	 * Ephemeral RSA keys from the key pair cache; once the server key exchange is signed, the
	 * private half replaces serverPrivateKey for decrypting the client's premaster secret.
	 */
	private PrivateKey ephemeralPrivateKey;
	private PublicKey  ephemeralPublicKey;
	/**
	 * DH key agreement set up by initKeyExchange for DHE and anonymous DH suites; its public value
	 * goes into the server key exchange and computeSecret derives the premaster secret.
	 */
	private DHKeyAgreement ephemeralKeyGen;

	/**
	 * Version the client offered in its hello; it is kept separately from the negotiated version
	 * because the RSA client key exchange needs both.
	 */
	private ProtocolVersion clientHelloVersion;
	
	/**
	 * Verifications that must wait for a delegated master-secret task, keyed by the class of the
	 * pending check, so it holds at most one PendingCertVerify and one PendingFinished.
	 */
	private HashMap pendingChecks = new HashMap(); 
	/**
	 * One of the SSLSocketImpl CLIENT_AUTH constants: none, wanted (optional) or needed
	 * (required).
	 */
	private byte clientAuthMode;
	
    final boolean defaultEnabled = true;
    final boolean defaultDisabled = false;
    
    private boolean renegotiating;

	ServerHandshaker(EngineCallbacks t, SSLContextImpl policy, ProtocolList protocols, byte requestAuth, boolean renegotiating) {
		// The superclass receives whether any client authentication is requested at all, derived
		// from the mode.
		super(t, policy, protocols, requestAuth != SSLSocketImpl.CLIENT_AUTH_NONE, false);
		clientAuthMode = requestAuth;
		this.renegotiating = renegotiating;
	}

	void setClientAuthMode(byte requestAuth) {
		clientAuthMode = requestAuth;
	}


	/**
	 * Takes an RSA key pair from the shared cache for the suite's exportability and stores it as
	 * the ephemeral key pair; returns false, leaving the fields unchanged, when the cache yields
	 * none.
	 */
	private boolean generateKeyPair(boolean exportable) {
		KeyPair kp = policy.getKeyPairCache().getKeyPair(exportable, policy.getSecureRandom());
		if (kp == null)
			return false;

		ephemeralPublicKey = (RSAPublicKey)kp.getPublic();
		ephemeralPrivateKey = kp.getPrivate();

		return true;
	}

	/**
	 * Prepares a fresh DH key agreement: 768-bit parameters for non-exportable suites and 512-bit
	 * ones for exportable suites.
	 */
	private void initKeyExchange(boolean exportable) {
		boolean strong = !exportable;
		ephemeralKeyGen = new DHKeyAgreement(strong);

		ephemeralKeyGen.init(policy.getSecureRandom(), strong ? 768 : 512);
	}

	void handleMessage(byte messageType, int messageLength) throws IOException {

		// messages must arrive in order; client key exchange and certificate verify are exempt
		if (handshakeStatus >= messageType && handshakeStatus != 16 && messageType != 15) {
			throw new SSLProtocolException(decode("") + handshakeStatus + decode("") + messageType);
		}

		switch (messageType) {

		case 1: // client hello
			// The hello is parsed from a marked position, then the stream is rewound and skipped
			// by exactly messageLength, so the input ends right after the message however many
			// bytes the parser read.
			input.mark(messageLength);
			HandshakeMessage.ClientHelloMsg clientHello = new HandshakeMessage.ClientHelloMsg(input, messageLength);
			input.reset();
			input.skip(messageLength);
			handleClientHello(clientHello);
			break;

		case 11: // certificate
			// A client certificate message is only expected when the server asked for one, so
			// otherwise an unexpected_message alert (10) is raised.
			if (clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NONE) {
				transport.failWithMessage((byte) 10, decode(""));
			}
			handleCertificate(new HandshakeMessage.CertificateMsg(input));
			break;

		case 15: // certificate verify
			handleCertVerify(new HandshakeMessage.CertificateVerifyMsg(input));
			break;

		case 16: // client key exchange
			byte[] preMaster;

			// Every key exchange kind except plain and export RSA goes through the DH agreement;
			// RSA suites decrypt the premaster secret with serverPrivateKey, which may by now be
			// the ephemeral RSA key.
			if (suiteKind != CipherConstants.KEX_RSA
					&& suiteKind != CipherConstants.KEX_RSA_EXPORT) {
				preMaster = processDhKeyExchange(new DhClientKeyExchange(input));
			} else {
				RsaClientKeyExchange derivation = new RsaClientKeyExchange(protocolVersion, clientHelloVersion, policy.getSecureRandom(), input, messageLength, serverPrivateKey);				
				preMaster = processPreMaster(derivation);
			}

			// with delegated tasks the master secret is computed by a task
			if (delegateTasks) {
				// The premaster secret is handed to the task, which wipes it after deriving the
				// master secret, so it is not cleared here.
				DeferredKeyExchange keyExchangeTask = new DeferredKeyExchange(preMaster);
				
				pendingTasks.put(DeferredKeyExchange.class, keyExchangeTask);
				if (DebugLogger.isEnabled(decode(""))) {
					DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
				}
				break;
			}
			processMasterSecret(preMaster);
			// Zeroes the premaster secret once the master secret is derived, so it does not linger
			// in memory.
			Arrays.fill(preMaster, (byte) 0);
			break;

		case 20: // finished
			handleFinished(new HandshakeMessage.FinishedMsg(protocolVersion, input));
			break;

		default:
			throw new SSLProtocolException(decode("") + messageType);
		}

		// Raises the recorded status only forward. A certificate verify records 17 instead of 15,
		// so another key exchange or certificate verify is refused afterwards while a finished
		// (20) still passes the order check.
		if (handshakeStatus < messageType) {
			if (messageType == 15) {
				handshakeStatus = messageType + 2;
			} else {
				handshakeStatus = messageType;
			}
		}
	}
	

	
	class PendingFinished {
		private HandshakeMessage.FinishedMsg message;
		static final String TAG = "";
		
		PendingFinished( HandshakeMessage.FinishedMsg msg ) {
			message = msg;
		}

		// verifies the client's finished message
		boolean verifyFinished() {	
				// Checks the client's finished message (sender 1) against the handshake hash and
				// master secret, which exist by the time the deferred check runs.
				return message.verify(protocolVersion, handshakeHash,
					1, session.getMasterSecret());
		}
	}
	
	/**
	 * Holds a certificate verify message that arrived before the delegated master-secret task had
	 * run, together with the client's public key and the digests taken from the handshake hash
	 * when the message arrived.
	 */
	class PendingCertVerify {

		private HandshakeMessage.CertificateVerifyMsg message;
		private MessageDigest md5, sha;
		private PublicKey publicKey;
		
		static final String TAG = "";

		PendingCertVerify(HandshakeMessage.CertificateVerifyMsg msg, HandshakeHash ctx, PublicKey key) {
			message = msg;
			publicKey = key;

			// The digests are fetched when the message is handled rather than when the check runs,
			// so the check is made against the transcript as it stood at that point.
			md5 = ctx.getMd5Digest();
			sha = ctx.getSha1Digest();
		}

		/**
		 * Returns false both when the signature does not match and when verification throws a
		 * GeneralSecurityException, so callers handle one failure path.
		 */
		boolean verifyCertVerify() {
			try {
				return message.verify(protocolVersion, md5, sha, publicKey, session.getMasterSecret());
		    } catch (GeneralSecurityException e) {
		    	return false;
		    }
		}
	}

	private void handleClientHello(HandshakeMessage.ClientHelloMsg clientHello) throws IOException {

		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			clientHello.dump(System.out);
		}

		// Clears buffered handshake input hashing before the exchange starts.
		input.flushHash();

		HandshakeMessage.ServerHelloMsg serverHello = new HandshakeMessage.ServerHelloMsg();

		clientHelloVersion = clientHello.clientVersion;

		// check TLS/SSL protocol version
		if (clientHelloVersion.code < parameters.minVersion.code ) {
			throw new SSLHandshakeException(decode("") + clientHelloVersion + decode(""));
		}

		// select, then set the negotiated protocol version 
		ProtocolVersion selectedVersion;
		// Uses the client's version when the server supports it and otherwise the server's
		// highest. For example, if the client's code is above maxVersion's code, maxVersion is
		// used.
		if(clientHelloVersion.code <= parameters.maxVersion.code ) {
			selectedVersion = clientHelloVersion;
		}
		else {
			selectedVersion = parameters.maxVersion;  // highest supported
		}
		setProtocolVersion(selectedVersion);

		serverHello.protocolVersion = protocolVersion;
		
		clientRandom = clientHello.clientRandom;

		// A new server random is drawn for every hello, including resumptions, so the keys derived
		// from both randoms differ each time.
		serverRandom = new HandshakeRandom(policy.getSecureRandom());
		serverHello.serverRandom = serverRandom;

		boolean secureRenegotiation;

		// On an initial handshake the client signals support for secure renegotiation through the
		// SCSV suite or an empty renegotiation_info extension, and the result is stored on the
		// transport for later renegotiations.
		if (!renegotiating) {

			secureRenegotiation = processClientHelloExtensions(clientHello);
			transport.setSecureRenegotiation(secureRenegotiation);	

			if (secureRenegotiation) {
				serverHello.extensions.add( RenegotiationInfo.EMPTY );
			}
			else if ( renegotiationMode != 0 && renegotiationMode != 1 ) {
				if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
	                System.out.println(decode(""));
	            }
				transport.failWithMessage((byte) 40, decode(""));
			}
			else if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
                System.out.println(decode(""));
            }

		}
		else {

			// Mode 3 refuses every renegotiation. On TLS 1.0 and above a no_renegotiation warning
			// (100) is sent before the fatal handshake_failure (40); SSLv3 gets only the fatal
			// alert.
			if (renegotiationMode == 3) {
				if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
					transport.sendWarningAlert((byte) 100);
					transport.failWithMessage( (byte) 40, decode("") );
				}
				else {
					transport.failWithMessage( (byte) 40, decode("") );
				}

			}

			secureRenegotiation = transport.isSecureRenegotiation();

			if (secureRenegotiation) {

				// During a secure renegotiation the client must not send the SCSV suite, and its
				// renegotiation_info must carry the previous verify data, which
				// verifyRenegotiationInfo checks.
				if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
					if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
		                System.out.println(decode(""));
		            }

					transport.failWithMessage((byte) 40, decode(""));
				}

				verifyRenegotiationInfo(clientHello);								

				// The server's renegotiation_info echoes both the client and the server verify
				// data from the previous handshake's finished messages.
				serverHello.extensions.add( new RenegotiationInfo(transport.getClientVerifyData(), transport.getServerVerifyData()) );
			}
			else if (renegotiationMode != 0) {
				if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV) || 
						clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
					transport.failWithMessage( (byte) 40, decode("") );	 
				}
				if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
		            System.out.println(decode(""));
		        }
			}
			else {	

				if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
	                System.out.println(decode(""));
	            }
				// Mode 0 refuses every renegotiation on a connection that did not start secure.
				if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
					transport.sendWarningAlert((byte) 100);
					transport.failWithMessage( (byte) 40, decode("") );
				}
				else {
					transport.failWithMessage( (byte) 40, decode("") );
				}
			}
		}

		// No session is chosen yet; the field is set only when a cached session is resumed or a
		// new one is created below.
		session = null;

		// a non-empty session id means the client wants to resume a session
		if (clientHello.sessionId.size() != 0) {

			// Looks up the cached session by the id the client sent.
			SessionImpl session = ((SessionCache) policy.engineGetServerSessionContext()).getSessionById(clientHello.sessionId.getBytes());

			if (session == null) {
				resumingSession = false;
				// An unknown session id during a legacy (insecure) renegotiation means a full
				// handshake, which refuseLegacyRenegotiation may refuse depending on the mode.
				if (renegotiating && !secureRenegotiation) { 
					if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
		                System.out.println(decode(""));
		            }
					refuseLegacyRenegotiation();
				}
			}

			OpaqueBytes transportSession = transport.getSessionIdBytes();

			// In a legacy renegotiation the client may only name the connection's current session,
			// so any other id cancels resumption and goes through the refusal check.
			if (! clientHello.sessionId.equals( transportSession ) && renegotiating && !secureRenegotiation) {
				session = null;
				resumingSession = false;
				if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
	                System.out.println(decode(""));
	            }
				refuseLegacyRenegotiation();
			}	

			if (session != null) {
				resumingSession = session.isResumable();

				// A cached session can only be resumed with the protocol version just negotiated.
				if (resumingSession && session.getProtocolVersion() != protocolVersion) { 
					if (renegotiating && !secureRenegotiation && debugLog != null && DebugLogger.isEnabled(decode(""))) {
		                System.out.println(decode(""));
		            }
					resumingSession = false;	
				}

				if (resumingSession && clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE) { 
					try {
						// When client authentication is requested, resuming would skip the
						// certificate exchange, so a session without peer certificates
						// (getPeerCertificates throws SSLPeerUnverifiedException) is not resumed.
						session.getPeerCertificates();
					} catch (SSLPeerUnverifiedException e) {
						if (renegotiating && !secureRenegotiation && debugLog != null && DebugLogger.isEnabled(decode(""))) {
			                System.out.println(decode(""));
			            }
						resumingSession = false;						
					}
				}

				// check the cipher suite versus one previously agreed ...
				if (resumingSession) {
					CipherSuite previous = session.getCipherSuiteInfo();
					// The cached suite must still be acceptable and must appear in this hello's
					// list; otherwise a full handshake follows.
					if (isAcceptable(previous) && clientHello.cipherSuites.contains(previous)) { 
						// Resuming during a legacy renegotiation passes through
						// refuseLegacyResumption, which lets modes 1 and 2 continue.
						if (renegotiating && !secureRenegotiation) {
							if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				                System.out.println(decode(""));
				            }
							refuseLegacyResumption();	
						}
						setCipherSuite(previous); 
					}
					else {
						if (renegotiating && !secureRenegotiation && debugLog != null && DebugLogger.isEnabled(decode(""))) {
			                System.out.println(decode(""));
			            }
						resumingSession = false;		
					}
				}

				if (resumingSession) {
					// Only now does the field take the cached session, so the code below treats it
					// as a resumption.
					this.session = session;
					if (debugLog != null && ( DebugLogger.isEnabled(decode("")) || DebugLogger.isEnabled(decode("")) ) ) {
						System.out.println(decode("") + session);
					}
				} else if (renegotiating && !secureRenegotiation) {
					if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
		                System.out.println(decode(""));
		            }
					refuseLegacyRenegotiation();
				}
			}
		}
		else if (renegotiating && !secureRenegotiation) {
			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
                System.out.println(decode(""));
            }
			refuseLegacyRenegotiation();
		}

		// A full handshake needs session creation to be enabled and a cipher suite chosen before
		// the new session can be built.
		if (session == null) {

			if (!enableSessionCreation) {
				throw new SSLException(decode(""));
			}
			if (delegateTasks) {
				// cipher suite selection runs as a delegated task
				DeferredServerHandshake dsh = new DeferredServerHandshake(clientHello, serverHello, selectedVersion);
				pendingTasks.put(DeferredServerHandshake.class, dsh); 
				peerStatus = 2;
				if (DebugLogger.isEnabled(decode(""))) {
					DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
				}
				return;
			}

			selectCipherSuite(clientHello,selectedVersion);
			session = new SessionImpl(protocolVersion, cipherSuite, policy.getSecureRandom(), transport.getRemoteAddress(), transport.getPort());
		}

		// The cipher suite comes from the resumed session or from selectCipherSuite, and the id
		// and compression from the chosen session.
		serverHello.cipherSuite = cipherSuite;
		serverHello.sessionId = session.getSessionId();
		serverHello.compression = session.getCompressionMethod();

		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			serverHello.dump(System.out);
			System.out.println(decode("") + session.getCipherSuiteInfo());
		}

		serverHello.writeTo(output); 

		// A resumption has no certificate or key exchange: the key block is derived from the
		// stored master secret and the server's finished follows the hello at once.
		if (resumingSession) {
			// for resumed sessions, servers skip right to "finished"
			if (delegateTasks) {
				// peerStatus 3 makes unwrapRecord flush the hello and wait for the key block task
				// before sending finished.
				DeferredKeyTask keyBlockTask = new DeferredKeyTask(session.getMasterSecret());
				pendingTasks.put(DeferredKeyTask.class, keyBlockTask);
				peerStatus = 3;
				if (DebugLogger.isEnabled(decode(""))) {
        			DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
        		}
				return;
			}
			deriveKeyBlock(session.getMasterSecret()); 
			sendFinished(true);
			return;
		}

		// for new sessions: certificate, key exchange, certificate request and hello done

		if (suiteKind != CipherConstants.KEX_DH_ANON) {

			if (serverCertChain == null) {
				throw new RuntimeException(decode(""));
			} else {
				HandshakeMessage.CertificateMsg certs = new HandshakeMessage.CertificateMsg(serverCertChain);

				session.setLocalCertificates(serverCertChain);

				if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
					certs.dump(System.out);
				}

				certs.writeTo(output);
			}
		} else if (serverCertChain != null) {
			throw new RuntimeException(decode(""));
		}

		HandshakeMessage.ServerKeyExchangeMsg msg2;

		// For plain RSA a server key exchange is sent only when an ephemeral key pair was
		// generated. It is signed with the certificate key, and afterwards serverPrivateKey is
		// switched to the ephemeral private key so the client's premaster secret is decrypted with
		// it. Swapping before signing would sign with the wrong key.
		if (suiteKind == CipherConstants.KEX_RSA) {

			if (!keyPairGenerated) {
				msg2 = null;
			} else {
				try {
					msg2 = new HandshakeMessage.RsaServerKeyExchangeMsg(
							ephemeralPublicKey, serverPrivateKey,
							clientRandom, serverRandom, policy.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSSLException(decode(""), e);
					msg2 = null;
				}
			}
		} else if (suiteKind == CipherConstants.KEX_RSA_EXPORT) {
			// For export RSA the message is skipped only when no key pair was generated and the
			// certificate's modulus is 512 bits or less. For example, a 1024-bit certificate key
			// always leads to an ephemeral-key message.
			PublicKey key = serverCertChain[0].getPublicKey();

			if (!keyPairGenerated
					&& ((RSAPublicKey) key).getModulus().bitLength() <= 512) {
				msg2 = null;
			} else {
				try {
					msg2 = new HandshakeMessage.RsaServerKeyExchangeMsg(
							ephemeralPublicKey, serverPrivateKey,
							clientRandom, serverRandom, policy.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;
				} catch (GeneralSecurityException e) {
					throwSSLException(decode(""), e);
					msg2 = null;
				}
			}
		} else if (suiteKind == CipherConstants.KEX_DHE_DSS || suiteKind == CipherConstants.KEX_DHE_RSA) {
			// DHE suites sign the DH parameters and public value with the certificate's private
			// key over both randoms.
			try {
				msg2 = new HandshakeMessage.DhServerKeyExchangeMsg(
						ephemeralKeyGen, serverPrivateKey,
						clientRandom.bytes, serverRandom.bytes,
						policy.getSecureRandom());
			} catch (GeneralSecurityException e) {
				throwSSLException(decode(""), e);
				msg2 = null;
			}
		} else if (suiteKind == CipherConstants.KEX_DH_ANON) {
			// Anonymous DH sends the DH values unsigned.
			msg2 = new HandshakeMessage.DhServerKeyExchangeMsg(ephemeralKeyGen);
		} else {
			throw new RuntimeException(decode("") + suiteKind);
		}

		if (msg2 != null) {
			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				msg2.dump(System.out);
			}

			msg2.writeTo(output);
		}

		// Ask for client authentication if asked by the caller.

		if (clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE && suiteKind != CipherConstants.KEX_DH_ANON) { 
			X509Certificate[] issuers = policy.getTrustManager().getAcceptedIssuers();

			HandshakeMessage.CertificateRequestMsg msg3 = new HandshakeMessage.CertificateRequestMsg(issuers, suiteKind);
			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				msg3.dump(System.out);
			}

			msg3.writeTo(output);
		}

		// Server Hello Done message
		HandshakeMessage.ServerHelloDoneMsg msg4 = new HandshakeMessage.ServerHelloDoneMsg();

		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			msg4.dump(System.out);
		}

		msg4.writeTo(output);
		// The whole flight up to hello-done is written and flushed together, after which the
		// server waits for the client's reply.
		output.flush();
	}

	/**
	 * Scans the client's suites in the client's order, taking the first suite that is usable with
	 * the selected version and for which tryCipherSuite finds key material. When authentication is
	 * needed, anonymous DH suites are skipped.
	 */
	private void selectCipherSuite( HandshakeMessage.ClientHelloMsg clientHello, ProtocolVersion  selectedVersion ) throws IOException {

		// first pass insists on the preferred key material, second pass is lenient
		boolean primo = true;
		// Pass 0 calls tryCipherSuite in its strict mode and pass 1 in its lenient mode, so a
		// suite that works with the configured keys wins over one needing an ephemeral RSA key
		// pair. When no suite passes either round, a handshake_failure alert follows.
		for (int pass = 0; pass <= 1; pass++) {
			for (Iterator i = clientHello.cipherSuites.iterator(); i.hasNext();) {
				CipherSuite suite = (CipherSuite) i.next();

				if (supportsVersion(suite,selectedVersion)
						&& (clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NEEDED || suite.keyExchange != CipherConstants.KEX_DH_ANON)
						&& tryCipherSuite(suite, primo)) {
					return;
				}
			}
			primo = false;
		}

		// we have no common cipher suites, handshake failure
		transport.failWithMessage((byte) 40, decode(""));

	}

	/**
	 * Prepares the key material for one suite and makes it current on success. A resumption
	 * accepts any suite without touching keys.
	 */
	boolean tryCipherSuite(CipherSuite suite, boolean tryHardToMatch) {

		if ( resumingSession ) {
			return true;
		}

		CipherSuite.KeyExchange keyExchange = suite.keyExchange; 

		// Clears key state left by an earlier suite that was tried and rejected, so a failed
		// attempt leaves no stale keys.
		serverPrivateKey = null;
		serverCertChain = null;
		ephemeralKeyGen = null;
		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;

		if (tryHardToMatch) {
			// Strict mode: RSA-based suites need a matching server key from the key manager.
			// Export RSA uses a certificate key of 512 bits or less directly and otherwise needs
			// an ephemeral pair; DHE_RSA also pre-generates DH keys.
			if (keyExchange == CipherConstants.KEX_RSA 
					|| keyExchange == CipherConstants.KEX_RSA_EXPORT
					|| keyExchange == CipherConstants.KEX_DHE_RSA) {
				if (!chooseServerKey(decode(""))) {
					// No server keys matching this cipher suite; try next
					return false;
				}

				if (keyExchange == CipherConstants.KEX_RSA_EXPORT) {
					PublicKey pKey = serverCertChain[0].getPublicKey();

					if (!(pKey instanceof RSAPublicKey)) {
						return false;
					}

					if (((RSAPublicKey) pKey).getModulus().bitLength() <= 512) {
						// the certificate key is short enough to be used directly
					} else {
						if (!generateKeyPair(suite.exportable)) {
							return false;
						}
					}
				} else if (keyExchange == CipherConstants.KEX_DHE_RSA) {
					// Pregenerate a DH key pair.
					initKeyExchange(suite.exportable);
				}
			} else if (keyExchange == CipherConstants.KEX_DHE_DSS) {
				// DHE_DSS needs a server key of the requested algorithm as well as fresh DH keys.
				if (!chooseServerKey(decode(""))) {
					// No server keys matching this cipher suite; try next
					return false;
				}

				// Pregenerate a DH key pair.
				initKeyExchange(suite.exportable);
			} else if (keyExchange == CipherConstants.KEX_DH_ANON) {
				initKeyExchange(suite.exportable);
			} else {
				// Should not happen, corrupt CipherSuite
				throw new RuntimeException(decode("") + suite);
			}
		} else {
			// Lenient mode accepts only plain RSA, export RSA and anonymous DH. The RSA suites
			// always get an ephemeral key pair, which also sets keyPairGenerated so an RSA server
			// key exchange is sent. Any other suite is declined in this mode.
			if (keyExchange == CipherConstants.KEX_RSA_EXPORT
					|| keyExchange == CipherConstants.KEX_RSA
					|| keyExchange == CipherConstants.KEX_DH_ANON) {
				if (keyExchange == CipherConstants.KEX_DH_ANON) {
					initKeyExchange(suite.exportable);
				} else {
					if (!chooseServerKey(decode(""))) {
						// No server keys matching this cipher suite; try next
						return false;
					}

					if (generateKeyPair(suite.exportable)) {
						keyPairGenerated = true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		}

		setCipherSuite(suite);

		return true;
	}

	/**
	 * Asks the key manager for an alias of the given algorithm and accepts it only if that alias
	 * has a private key and a non-empty chain, and both the private key and the leaf certificate's
	 * public key report that same algorithm. The fields are set only on full success.
	 */
	private boolean chooseServerKey(String algorithm) {
		X509KeyManager km = policy.getKeyManager();

		String alias = km.chooseServerAlias(algorithm, null, null);
		if (alias == null) {
			return false;
		}

		PrivateKey serverKey = km.getPrivateKey(alias);
		if (serverKey == null) {
			return false;
		}

		X509Certificate[] serverCerts = km.getCertificateChain(alias);
		if (serverCerts == null || serverCerts.length == 0) {
			return false;
		}

		PublicKey certKey = serverCerts[0].getPublicKey();

		if (!serverKey.getAlgorithm().equals(algorithm)
				|| !certKey.getAlgorithm().equals(algorithm)) {
			return false;
		}

		serverPrivateKey = serverKey;
		serverCertChain = serverCerts;

		return true;
	}

	private byte[] processDhKeyExchange(DhClientKeyExchange exchangeState)
	throws IOException {
		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			exchangeState.dump(System.out);
		}

		// Combines the client's DH public value with the prepared agreement to give the premaster
		// secret.
		return ephemeralKeyGen.computeSecret(exchangeState.getPublicValue(), false);
	}

	private void handleCertVerify(HandshakeMessage.CertificateVerifyMsg certVerifyMsg) throws IOException {
		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			certVerifyMsg.dump(System.out);
		}

		try {
			// The public key comes from the first peer certificate stored by handleCertificate.
			PublicKey key = session.getPeerCertificates()[0].getPublicKey();

			if (!delegateTasks) {

				if (!certVerifyMsg.verify(protocolVersion, handshakeHash, key, session.getMasterSecret())) {
					transport.failWithMessage( (byte) 42, decode("") );	
				}

			}
			else if (((DeferredKeyExchange) pendingTasks.get(DeferredKeyExchange.class)).getStatus() == 0) {
				// the master secret is not yet available; verify later
				PendingCertVerify pendingCertVerify = new PendingCertVerify(certVerifyMsg, handshakeHash, key);

				pendingChecks.put(PendingCertVerify.class,pendingCertVerify);

				if (DebugLogger.isEnabled(decode(""))) {
                	DebugLogger.printlnWithLabel(DebugLogger.tag,decode(""));
                }
			}
			else if (!certVerifyMsg.verify(protocolVersion, handshakeHash, key, session.getMasterSecret())) {
				transport.failWithMessage( (byte) 42, decode("") );	
			}

		} catch (GeneralSecurityException e) {
			// A signature error raises bad_certificate (42) and passes on the cause.
			transport.failHandshake( (byte) 42, decode(""), e );	
		}

		// The certificate verify has been handled or parked, so handleFinished no longer treats it
		// as missing.
		certVerifyPending = false;
	}


	private void handleFinished(HandshakeMessage.FinishedMsg finishedMsg) throws IOException {
		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			finishedMsg.dump(System.out);
		}

		// When a client certificate is required, asking the session for peer certificates fails
		// the handshake if none were stored.
		if (clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEEDED) { 
			session.getPeerCertificates();
		}
		if (certVerifyPending) {
			transport.failWithMessage( (byte) 40, decode("") ); 
		}

		if ( session.getMasterSecret() != null ) {
			
			// The client's finished (sender 1) is checked against the transcript, and its verify
			// data is stored on the transport for renegotiation_info in any later renegotiation.
			boolean verified = finishedMsg.verify(protocolVersion, handshakeHash, 1, session.getMasterSecret()) ;

			transport.setClientVerifyData(finishedMsg.getVerifyData());

			if (!verified) {
				transport.failWithMessage( (byte) 40, decode(""));
			}
			
			// With delegation the server's own finished is sent from unwrapRecord: peerStatus 20
			// ends a resumption, where the server's finished went first, and 19 means the server
			// still has to send it.
			if (delegateTasks) {
				if ( resumingSession ) {
					peerStatus = 20;
					session.setLastAccessedTime(System.currentTimeMillis());
				}
				else {
					peerStatus = 19;
				}
				return;
			}
		}
		else if (delegateTasks ) {
			// the master secret is not yet available; verify later
			PendingFinished pFinished = new PendingFinished(finishedMsg);	
			pendingChecks.put(PendingFinished.class,pFinished);
			peerStatus = 19;

			if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.printlnWithLabel(DebugLogger.tag,decode(""));
            }
			return;
		}
		else {
			transport.failWithMessage( (byte) 40, decode("") );
		}

		// In a full handshake the server's finished follows the client's; in a resumption the
		// server already sent its own.
		if (!resumingSession) {
			input.flushHash();
			sendFinished(false);
		}

		session.setLastAccessedTime(System.currentTimeMillis());

		// Only newly made, resumable sessions are added to the server session cache.
		if (!resumingSession && session.isResumable()) {
			((SessionCache) policy.engineGetServerSessionContext()).putSession(session);

			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				System.out.println(decode("") + session);
			}
		} else if (!resumingSession && debugLog != null && DebugLogger.isEnabled(decode(""))) {
			System.out.println(decode("") + session);
		}
	}

	/**
	 * Pending output is flushed before the finished message, which is built from the transcript
	 * with sender 2 (server), and its verify data is kept for renegotiation_info.
	 */
	private void sendFinished(boolean resumed) throws IOException {
		output.flush();

		HandshakeMessage.FinishedMsg finishedMsg = new HandshakeMessage.FinishedMsg(protocolVersion, handshakeHash, 2, session.getMasterSecret());
		transport.setServerVerifyData(finishedMsg.getVerifyData());
		sendFinished(finishedMsg);

		// The status is moved to 20 in every case except the call made for a resumption.
		if (!resumed || !resumingSession) {
			handshakeStatus = 20;
		}
	}

	/**
	 * The only message this side starts a handshake with is a hello request.
	 */
	HandshakeMessage createHandshakeMessage() {
		return new HandshakeMessage.HelloRequestMsg();
	}

	void handleAlert(byte alertInfo) throws SSLProtocolException,IOException {

		String alertName = AlertCodes.alertDescription(alertInfo);

		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode("") + alertName);
        }

		// a missing client certificate is acceptable when authentication is optional
		if (alertInfo == 41) {
			if ( clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANTED ) {
				return;		
			}
			if ( clientAuthMode == SSLSocketImpl.CLIENT_AUTH_NEEDED ) {
				transport.failWithMessage((byte) 40, decode(""));
			}
		}

		throw new SSLProtocolException(decode("") + alertName);
	}

	private byte[] processPreMaster(RsaClientKeyExchange d)
	throws IOException { 
		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			d.dump(System.out);
		}		
		return d.preMasterSecret;
	}

	private void handleCertificate(HandshakeMessage.CertificateMsg certificateMsg) throws IOException {
		if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
			certificateMsg.dump(System.out);
		}

		X509Certificate[] clientCerts = certificateMsg.getCertificates();

		// An empty chain is accepted only when authentication is wanted. During a renegotiation,
		// if a client certificate digest was recorded earlier, the client may not now drop its
		// certificate.
		if (clientCerts.length == 0) {

			if (clientAuthMode == SSLSocketImpl.CLIENT_AUTH_WANTED) {

				if ( trackPeerCertificate ) {

					if ( renegotiating ) {
						if (transport.getPeerCertDigest() != null) {
							transport.failWithMessage((byte) 40, decode(""));
						}
					}
					else {
						// no peer certificate: the digest stays unset (null) on the first handshake
					}
				}

				return;
			}
			// empty certificate chain only permitted when authentication is optional
			transport.failWithMessage((byte) 40, decode(""));
		}

		// With peer tracking on, a digest of the client's leaf certificate is kept on the
		// transport. A first handshake records it, and a renegotiation must present a certificate
		// with the same digest, compared with MessageDigest.isEqual.
		if (trackPeerCertificate) {

			MessageDigest sslCrypto = CryptoFactory.getPeerCertDigest();
			byte[] digest = null; 

			try {
				digest = sslCrypto.digest(clientCerts[0].getEncoded());
			} catch (CertificateEncodingException e) {
				transport.failWithMessage((byte) 40, decode(""));
			}

			if ( renegotiating ) {
				// the certificate must not differ from the previous one
				if ( transport.getPeerCertDigest() == null ) {
					transport.failWithMessage((byte) 40, decode(""));
				} 
				else if ( !MessageDigest.isEqual(transport.getPeerCertDigest(), digest) ) {
					transport.failWithMessage((byte) 40, decode(""));
				}
			}
			else {
				// store the digest of the end entity certificate
				transport.setPeerCertDigest(digest);
			}
		}

		// With delegation, trust checking is left to a DeferredCertCheck task, and the
		// certificates are stored on the session before the task has run.
		if (delegateTasks) {
			// the chain is validated by a delegated task
			DeferredCertCheck certCheck = new DeferredCertCheck(clientCerts);
			pendingTasks.put(DeferredCertCheck.class,certCheck);
			if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.printlnWithLabel(DebugLogger.tag,decode(""));
            }
		}
		else {

			X509TrustManager tm = policy.getTrustManager();

			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				System.out.println(decode("") + tm.getClass().getName());
			}
					
			try {
				PublicKey key = clientCerts[0].getPublicKey();
				String authType;
				
				// The auth type given to the trust manager follows the leaf key type: one name for
				// RSA, one for DSA and another for all other keys.
				if (key instanceof RSAPublicKey) {
					authType = decode("");
				} else if (key instanceof DSAPublicKey) {
					authType = decode("");
				} else {
					authType = decode("");
				}

				tm.checkClientTrusted(clientCerts, authType);
			} catch (CertificateException e) {
				// Substrings of the exception message choose between alerts 45 and 44; anything
				// else, including a null message, falls through to certificate_unknown (46).
				String msg = e.getMessage();
				if (msg != null) {
					if (msg.indexOf(decode("")) != -1 || msg.indexOf(decode("")) != -1) {
						transport.failWithCause((byte) 45, e);
					}

					if (msg.indexOf(decode("")) != -1) {
						transport.failWithCause((byte) 44, e);
					}
				}

				transport.failWithCause((byte) 46, e);
			}

		}

		// The chain is stored and a certificate verify is now expected before finished.
		certVerifyPending = true;
		session.setPeerCertificates(clientCerts);
	}

	private void refuseLegacyRenegotiation() throws IOException {

		// Mode 1 tolerates legacy renegotiation and only logs it; all other modes refuse it,
		// sending the no_renegotiation warning first on TLS 1.0 and above.
		if ( renegotiationMode == 1 ) {

			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
                System.out.println(decode(""));
            }

		}
		else {

			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
                System.out.println(decode(""));
            }

			if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
				transport.sendWarningAlert((byte) 100);
				transport.failWithMessage( (byte) 40, decode("") );
			}
			else {
				transport.failWithMessage( (byte) 40, decode("") );
			}	
		}
	}

	private void refuseLegacyResumption() throws IOException {

		// Legacy resumption during renegotiation is refused unless renegotiationMode is 1 or 2.
		if ( renegotiationMode != 1 && renegotiationMode != 2 ) {

			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
				System.out.println(decode(""));
			}
	
			if (protocolVersion.code >= ProtocolVersion.TLS10.code) {
				transport.sendWarningAlert((byte) 100);
				transport.failWithMessage( (byte) 40, decode("")	);
			}
			else {
				transport.failWithMessage( (byte) 40, decode("") );
			}	
		}
		else if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
        }
	}

	/**
	 * Returns whether an initial hello shows secure renegotiation support, true if the SCSV suite
	 * is listed or an empty renegotiation_info extension is present. A non-empty extension on a
	 * first handshake is refused with handshake_failure.
	 */
	private boolean processClientHelloExtensions(HandshakeMessage.ClientHelloMsg clientHello) throws IOException {
		boolean increaseTrust;

		increaseTrust = false;

		if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
			increaseTrust = true;
		}

		RenegotiationInfo xdata = (RenegotiationInfo) clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);

		if (xdata == null ) {
			return increaseTrust;
		}

		// only an empty extension is acceptable in an initial handshake
		if (xdata.length == 0) {	
			increaseTrust = true;
		}
		else {
			if (debugLog != null && DebugLogger.isEnabled(decode(""))) {
                System.out.println(decode(""));
            }
			transport.failWithMessage((byte) 40, decode(""));
		}

		return increaseTrust;
	}
	

	/**
	 * Moves a delegated handshake forward from peerStatus and returns the engine status the caller
	 * needs next. The labeled blocks let cases enter the flight part-way: breaking out of
	 * helloSent starts at the certificate, and breaking out of keyExchangeSent starts at the
	 * certificate request.
	 */
	ProtoSSLEngineResult.Status unwrapRecord() throws IOException {
		ProtoSSLEngineResult.Status appStatus = null;

		keyExchangeSent: {
			helloSent: {
				switch (peerStatus) {

				case 2: // deferred server hello
					// Once the cipher selection task is done, the server hello saved by that task
					// is completed from the chosen suite and new session and written, and the flow
					// goes on to the certificate.
					if (awaitTask(DeferredServerHandshake.class)) {		
		    			HandshakeMessage.ServerHelloMsg serverHello = ((DeferredServerHandshake) pendingTasks.get(DeferredServerHandshake.class)).getHelloState();
			            serverHello.cipherSuite = cipherSuite;
			            serverHello.sessionId = session.getSessionId();
			            serverHello.compression = session.getCompressionMethod();
			            if (DebugLogger.isEnabled(decode(""))) {
			                DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
			                serverHello.dump(System.out);
			            }
			            serverHello.writeTo(output);
						peerStatus = 11;
						break helloSent;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				// For a resumption the hello is flushed and peerStatus becomes 18, so the next
				// unwrap sends finished once the key block task has finished.
				case 3: // resumed session, key block derived by a task
					output.flush();
					peerStatus = 18;
					if (awaitTask(DeferredKeyTask.class)) {
						return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;

				case 11:
					break helloSent;

				case 12:
					break keyExchangeSent;

				// Hello-done has been sent; the engine either runs a queued task or reads the
				// client's next flight.
				case 14:
					if (getRunnableTask() != null) {
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}
					return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

				case 18:
					break;

				// After the client's finished is handled in a full handshake, parked checks run
				// once no task is left. The certificate verify is checked before the finished,
				// then the server's finished is sent and the new session cached, ending the
				// handshake with peerStatus 20.
				case 19:
					// In a resumption the server's finished is already out, so the client's
					// finished is still to be read.
					if ( resumingSession ) {
						return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					}
					if (getRunnableTask() != null) {
						return ProtoSSLEngineResult.Status.HS_NEED_TASK;
					}

					Object pendingVerify = pendingChecks.get(PendingCertVerify.class);
					if (pendingVerify != null) {
						boolean verified = ((PendingCertVerify) pendingVerify).verifyCertVerify();
						pendingChecks.remove(PendingCertVerify.class);
						if (!verified) {
							transport.failWithMessage( (byte) 42, decode("") ); 
						}
					}

					Object pendingFinished = pendingChecks.get(PendingFinished.class);
					if (pendingFinished != null) {
						boolean verified2 = ((PendingFinished) pendingFinished).verifyFinished();
						pendingChecks.remove(PendingFinished.class);
						if (!verified2) {
							transport.failWithMessage( (byte) 40, decode("") ); 
						} 
					}

					input.flushHash();
					sendFinished(false);

					session.setLastAccessedTime(System.currentTimeMillis());

					if ( !resumingSession && session.isResumable()) {
						((SessionCache) policy.engineGetServerSessionContext()).putSession(session);
						if (DebugLogger.isEnabled(decode(""))) { 
							DebugLogger.printlnWithLabel(DebugLogger.tag,decode("") + session);
						}
					}
					else if (!resumingSession && DebugLogger.isEnabled(decode(""))) { 
						DebugLogger.printlnWithLabel(DebugLogger.tag,decode("") + session);   
					}

					appStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
					peerStatus = 20;
					return appStatus;

				default:
					return appStatus;
				}

				// resumed session: send the server's finished once the deferred key block task is done
				if (((HandshakeTask) pendingTasks.get(DeferredKeyTask.class)).getStatus() == 0) {
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				}
				sendFinished(true);
				appStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				peerStatus = 19;
				return appStatus;
			}

			// Certificate and key exchange as in handleClientHello, using the key material chosen
			// by the cipher selection task.
			if (suiteKind != CipherConstants.KEX_DH_ANON) { 
				if (serverCertChain == null) {
					throw new RuntimeException(decode(""));
				} else {
					HandshakeMessage.CertificateMsg certs = new HandshakeMessage.CertificateMsg(serverCertChain);

					session.setLocalCertificates(serverCertChain);

					if (DebugLogger.isEnabled(decode("")))  {
						DebugLogger.printWithLabel(DebugLogger.tag,decode(""));
						certs.dump(System.out);
					}

					certs.writeTo(output);
				}
			} else if (serverCertChain != null) {
				throw new RuntimeException(decode(""));
			}

			HandshakeMessage.ServerKeyExchangeMsg msg2;

			if (suiteKind == CipherConstants.KEX_RSA) {
				if (!keyPairGenerated) {
					msg2 = null;
				} else {
					try {
						msg2 = new HandshakeMessage.RsaServerKeyExchangeMsg(ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom, policy.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSSLException(decode(""), e);
						msg2 = null;
					}
				}
			} else if (suiteKind == CipherConstants.KEX_RSA_EXPORT) {
				PublicKey key = serverCertChain[0].getPublicKey();

				if (!keyPairGenerated && ((RSAPublicKey) key).getModulus().bitLength() <= 512) {
					msg2 = null;
				} else {
					try {
						msg2 = new HandshakeMessage.RsaServerKeyExchangeMsg(ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom, policy.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSSLException(decode(""), e);
						msg2 = null;
					}
				}
			} else if (suiteKind == CipherConstants.KEX_DHE_DSS || suiteKind == CipherConstants.KEX_DHE_RSA) {
				try {
					msg2 = new HandshakeMessage.DhServerKeyExchangeMsg(ephemeralKeyGen, serverPrivateKey, clientRandom.bytes, serverRandom.bytes, policy.getSecureRandom());
				} catch (GeneralSecurityException e) {
					throwSSLException(decode(""), e);
					msg2 = null;
				}
			} else if (suiteKind == CipherConstants.KEX_DH_ANON) {
				msg2 = new HandshakeMessage.DhServerKeyExchangeMsg(ephemeralKeyGen);
			} else {
				throw new RuntimeException(decode("") + suiteKind);
			}

			if (msg2 != null) {
				if (DebugLogger.isEnabled(decode(""))) {
					DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
					msg2.dump(System.out);
				}

				msg2.writeTo(output);
			}

			// Marks the certificate and key exchange as written, so a retry after NEED_TASK below
			// starts at the certificate request instead of sending them again.
			peerStatus = 12;
		}

		if (clientAuthMode != SSLSocketImpl.CLIENT_AUTH_NONE && suiteKind != CipherConstants.KEX_DH_ANON) {

			HandshakeTask cc = (HandshakeTask) pendingTasks.get(DeferredIssuers.class);

			// The certificate request must wait until the issuers task has status 1. Its issuers
			// come from that task instead of asking the trust manager on this thread.
			if (cc.getStatus() != 1) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}

			// get issuers before sending a CertificateRequest
			HandshakeMessage.CertificateRequestMsg msg3 = new HandshakeMessage.CertificateRequestMsg(((DeferredIssuers)cc).getIssuers(), suiteKind);
			if (DebugLogger.isEnabled(decode(""))) {
				DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
				msg3.dump(System.out);
			}
			msg3.writeTo(output);
		}

		HandshakeMessage.ServerHelloDoneMsg msg4 = new HandshakeMessage.ServerHelloDoneMsg();

		if (DebugLogger.isEnabled(decode(""))) {
			DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
			msg4.dump(System.out);
		}

		msg4.writeTo(output);
		output.flush();

		// After hello-done the server waits for the client's flight.
		peerStatus = 14;
		appStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		return appStatus;
	}	

	
	/**
	 * Reports what the engine should do next from peerStatus without writing anything, except that
	 * parked checks may run here. Leftover input bytes always come first as NEED_UNWRAP.
	 */
	ProtoSSLEngineResult.Status wrapRecord() throws IOException {

		ProtoSSLEngineResult.Status pacrStatus;

		if ( hasIncompleteData()) {
			pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
		else {
			switch(peerStatus) {

			case -1:
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				if (getRunnableTask() != null) {
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 3:
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:
				if (getRunnableTask() != null) {
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// While the client flight is being read: after a hello, certificate or key
				// exchange more input is needed. After a certificate verify, a parked verify check
				// runs here before more input is read. Any other status asks for a wrap.
				switch (handshakeStatus) {
				case 1:
				case 11:
				case 16:
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				case 15:
					Object pendingVerify = pendingChecks.get(PendingCertVerify.class);
					if (pendingVerify != null) {
						boolean verified = ((PendingCertVerify) pendingVerify).verifyCertVerify();
						pendingChecks.remove(PendingCertVerify.class);
						if (!verified) {
							transport.failWithMessage( (byte) 42, decode("") );
						}
					}
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				default:
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;

			case 18:
				if (getRunnableTask() != null) {
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 19:
				if (getRunnableTask() != null) {
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				if ( resumingSession ) {
					pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}
				// In a full handshake a parked finished check is settled here before the server's
				// finished is wrapped.
				Object pendingFinished = pendingChecks.get(PendingFinished.class);
				if (pendingFinished != null) {
					boolean isValid = ((PendingFinished) pendingFinished).verifyFinished();
					pendingChecks.remove(PendingFinished.class);
					if (!isValid) {
						transport.failWithMessage( (byte) 40, decode("") );	
					}
				}
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 20:
				pacrStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;

			default:
				pacrStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}

		if (DebugLogger.isEnabled(decode(""))) {
			DebugLogger.printlnWithLabel(DebugLogger.tag, decode("") + pacrStatus + decode("") + describeMessage(peerStatus));
		}

		return pacrStatus;

	}

	/**
	 * Lets DeferredServerHandshake run cipher selection on its handshaker from the task's thread.
	 */
	static void selectCipherSuiteOf(ServerHandshaker handshaker, HandshakeMessage.ClientHelloMsg clientHello, ProtocolVersion selectedVersion) throws IOException {
		handshaker.selectCipherSuite(clientHello, selectedVersion);
	}

	/**
	 * Lets DeferredServerHandshake read the authentication mode when deciding whether to queue the
	 * issuers task.
	 */
	static byte getClientAuthModeOf(ServerHandshaker handshaker) {
		return handshaker.clientAuthMode;
	}

	// XOR-unmasks an obfuscated string literal
	private static String decode(String s) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so the
		// output has the input's length and applying it again restores the input. Each inner class
		// has its own key table.
		char[] chars = s.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 81;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}

	/**
	 * Runs the client certificate trust check that handleCertificate leaves to a task; the result
	 * is reported through the status and failure fields of HandshakeTask.
	 */
	class DeferredCertCheck extends HandshakeTask implements Runnable {

		private X509Certificate[] peerChain;	
		static final String TAG = "";

		public DeferredCertCheck(X509Certificate[] c) {
			this.peerChain = c;
		}

		/**
		 * 	executed by the application specified executor. 
		 */
		public synchronized void run() {

			// The task works only while status is 0, so running it again after success or failure
			// does nothing; run is synchronized, so two threads cannot run it at once.
			if (status == 0) {

				X509TrustManager tm = ServerHandshaker.this.policy.getTrustManager();

				try {
					PublicKey key = peerChain[0].getPublicKey();
					String authType;
					
					if (key instanceof RSAPublicKey) {
						authType = decode("");
					} else if (key instanceof DSAPublicKey) {
						authType = decode("");
					} else {
						authType = decode("");
					}

					tm.checkClientTrusted(peerChain, authType);

					status = 1;

					if (DebugLogger.isEnabled(decode(""))) {
						DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
					}

				} catch (CertificateException e) {
					if (DebugLogger.isEnabled(decode(""))) {
						DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
						DebugLogger.printlnWithLabel(DebugLogger.tag, e.toString());
					}
					// Alert errors are swallowed so that status 2 and the wrapped failure are
					// still recorded for the engine to report.
					try {
						String msg = e.getMessage();
						if (msg != null) {
							if (msg.indexOf(decode("")) != -1 || msg.indexOf(decode("")) != -1) {
								ServerHandshaker.this.transport.failWithCause((byte) 45, e);
							}

							if (msg.indexOf(decode("")) != -1) {
								ServerHandshaker.this.transport.failWithCause((byte) 44, e);
							}
						}
						ServerHandshaker.this.transport.failWithCause((byte) 46, e);
					} catch (IOException io) {
					}
					// pass the error back to the caller
					status = 2;
					failure = (IOException)new IOException(e.getMessage()).initCause(e);
				}
			}
		}

		private static String decode(String s) {
			char[] chars = s.toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 78;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}

	}	

	/**
	 * Derives the master secret from a saved premaster secret on the task's thread and then wipes
	 * the premaster bytes.
	 */
	class DeferredKeyExchange extends HandshakeTask implements Runnable {

		byte[] keyBytes;
		static final String TAG = "";

		public DeferredKeyExchange(byte[] kb) {
			super();
			keyBytes = kb;
		}

		/**
		 * 	executed by the application specified executor. 
		 */
		public synchronized void run() {			
			if (status == 0) {
				ServerHandshaker.this.processMasterSecret(keyBytes);
				Arrays.fill(keyBytes, (byte) 0);

				// Status 1 is what handleCertVerify and the parked checks wait for before using
				// the master secret.
				status = 1;

				if (DebugLogger.isEnabled(decode(""))) {
					DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
				}
			}
		}

		private static String decode(String s) {
			char[] chars = s.toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 62;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
	}

	/**
	 * Fetches the trust manager's accepted issuers off the engine thread; unwrapRecord builds the
	 * certificate request from getIssuers once status is 1.
	 */
	class DeferredIssuers extends HandshakeTask implements Runnable {

		private X509Certificate[] acceptedIssuers;	
		static final String TAG = "";

		public DeferredIssuers() {
		}

		/**
		 * 	executed by the application specified executor. 
		 */
		public synchronized void run() {

			if (status == 0) {

				X509TrustManager tm = ServerHandshaker.this.policy.getTrustManager();

				acceptedIssuers = tm.getAcceptedIssuers();

				status = 1;

				if (DebugLogger.isEnabled(decode(""))) {
					DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
					if (acceptedIssuers != null) {
						for (int i = 0; i < acceptedIssuers.length; i++) {
							DebugLogger.printlnWithLabel(DebugLogger.tag, decode("")+acceptedIssuers[i].getIssuerDN().toString()+decode("") +acceptedIssuers[i].getSerialNumber() +decode("") +acceptedIssuers[i].getSubjectDN().toString());
						}
					}
				}
			}
		}

		public X509Certificate[] getIssuers() {
			// Returns the trust manager's array as it was received, which is null until run has
			// completed.
			return (acceptedIssuers);
		}

		private static String decode(String s) {
			char[] chars = s.toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 71;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
		
	}

	// a task to negotiate the ciphersuite and precalculate serverKeys. 
	class DeferredServerHandshake extends HandshakeTask implements Runnable {

		private HandshakeMessage.ClientHelloMsg clientHello;
		private HandshakeMessage.ServerHelloMsg helloState;
		private ProtocolVersion  selectedVersion;
		static final String TAG = "";

		/**
		 * Keeps the client hello, the partly filled server hello and the selected version, so
		 * unwrapRecord can finish and send the hello after the task ends.
		 */
		DeferredServerHandshake( HandshakeMessage.ClientHelloMsg hello, HandshakeMessage.ServerHelloMsg serverHello, ProtocolVersion version ) {
			clientHello = hello;
			helloState = serverHello;
			selectedVersion = version;
		}

		public synchronized void run() {

			// Selects the cipher suite and creates the new session. When authentication is
			// requested on a non-anonymous suite, it also queues the issuers task that the
			// certificate request step in unwrapRecord expects to find.
			if (status == 0) {
				try {
					selectCipherSuiteOf(ServerHandshaker.this, clientHello, selectedVersion);
					ServerHandshaker.this.session = new SessionImpl(ServerHandshaker.this.protocolVersion, ServerHandshaker.this.cipherSuite, ServerHandshaker.this.policy.getSecureRandom(), ServerHandshaker.this.transport.getRemoteAddress(), ServerHandshaker.this.transport.getPort());
					status = 1;
					// the accepted issuers are fetched by another task
					if ( getClientAuthModeOf(ServerHandshaker.this) != SSLSocketImpl.CLIENT_AUTH_NONE && ServerHandshaker.this.suiteKind != CipherConstants.KEX_DH_ANON) {	
							DeferredIssuers issuersTask = new DeferredIssuers();			        
				            ServerHandshaker.this.pendingTasks.put(DeferredIssuers.class,issuersTask);
				            if (DebugLogger.isEnabled(decode(""))) {
				                DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
				            }
					}
					if (DebugLogger.isEnabled(decode(""))) {
						DebugLogger.printlnWithLabel(DebugLogger.tag, decode("") + ServerHandshaker.this.cipherSuite.toString());
					}
				} catch (IOException ioe) {
					// A selection failure, such as no shared cipher suite, is kept as the task
					// failure with status 2 instead of being thrown on the task's thread.
					failure = ioe;
					status = 2;
					if (DebugLogger.isEnabled(decode(""))) {
						DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
						ioe.printStackTrace();
					}
				}

			}

		}

		public HandshakeMessage.ServerHelloMsg getHelloState() {
			return helloState;
		}

		private static String decode(String s) {
			char[] chars = s.toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 121;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			return new String(chars);
		}
		
	}

}
