/*
 * Defines the handshake message base, every concrete message, and helpers for encoding and
 * signing. Each message is built from values for sending, or from a HandshakeInput for receiving.
 * writeTo sends the type, the getLength value and then writeBody, so getLength must equal exactly
 * what writeBody emits. Signed key exchange parameters pass through paramsHash and then signHash
 * or verifyHash. CertificateVerify and Finished values are taken from clones of HandshakeHash.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/*
 * A handshake message (RFC 2246 7.4, RFC 6101 5.6): type u8, body length u24, body.
 */
abstract class HandshakeMessage {

	HandshakeMessage() {
	}

	abstract int getType();

	/* the length of the body */
	abstract int getLength();

	abstract void writeBody(HandshakeOutput out) throws IOException;

	abstract void dump(PrintStream s);

	void writeTo(HandshakeOutput out) throws IOException {
		// If getLength disagrees with writeBody, the u24 length is wrong and the peer reads into
		// the next message.
		out.putInt8(getType());
		out.putInt24(getLength());
		writeBody(out);
	}

	static boolean isTls(ProtocolVersion pv) {
		// The check compares version codes, so every version from TLS 1.0 up counts as TLS, and
		// anything lower takes the SSL 3.0 branches.
		return pv.code >= ProtocolVersion.TLS10.code;
	}

	static boolean isRsa(Key key) {
		// The algorithm name is compared case-insensitively, and every other algorithm takes the
		// non-RSA path.
		return "RSA".equalsIgnoreCase(key.getAlgorithm());
	}

	/* a positive number as sent: big-endian, no sign byte */
	static byte[] toUnsigned(BigInteger n) {
		// For example, 255 becomes {0x00, 0xFF} from toByteArray and is cut to {0xFF}. Zero stays
		// {0x00}, because a single byte is never cut.
		byte[] b = n.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 1, t, 0, t.length);
			return t;
		}
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		// This joins the MD5 and SHA-1 halves of the signed hashes and of the SSL 3.0 Finished
		// value.
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/* u16 vectors one after another, as the key exchange parameters are sent and signed */
	static byte[] vectors16(byte[][] values) {
		// For example, {01 02} and {03} become 00 02 01 02 00 01 03, which is the same byte layout
		// writeBody sends for these parameters.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < values.length; i++) {
			b.write(values[i].length >> 8);
			b.write(values[i].length);
			b.write(values[i], 0, values[i].length);
		}
		return b.toByteArray();
	}

	/* SSL 3.0: hash(master + pad2 + hash(handshake messages + sender + master + pad1)) */
	static byte[] ssl3Hash(MessageDigest md, byte[] sender, byte[] master, byte[] pad1, byte[] pad2) {
		// sender is null for CertificateVerify. digest() finishes and resets md, which lets the
		// same object compute the outer hash. The digest passed in is used up, so callers pass
		// clones.
		if (sender != null) {
			md.update(sender);
		}
		md.update(master);
		md.update(pad1);
		byte[] inner = md.digest();
		md.update(master);
		md.update(pad2);
		return md.digest(inner);
	}

	/*
	 * What a key exchange signature covers: MD5 and SHA-1 (RSA) or SHA-1 (DSA)
	 * of client random + server random + parameters.
	 */
	static byte[] paramsHash(Key key, byte[] clientRandom, byte[] serverRandom, byte[] params) {
		// With RSA the result is 36 bytes, 16 from MD5 followed by 20 from SHA-1. Any other key
		// gives the 20 SHA-1 bytes alone.
		MessageDigest sha = CryptoFactory.getSha1Digest();
		sha.update(clientRandom);
		sha.update(serverRandom);
		sha.update(params);
		if (!isRsa(key)) {
			return sha.digest();
		}
		MessageDigest md5 = CryptoFactory.getMd5Digest();
		md5.update(clientRandom);
		md5.update(serverRandom);
		md5.update(params);
		return concat(md5.digest(), sha.digest());
	}

	/* RSA signs the 36 hash bytes with PKCS #1 padding and no DigestInfo; DSA signs the SHA-1 hash */
	private static CombinedSignature newSignature(Key key) throws GeneralSecurityException {
		return new CombinedSignature(isRsa(key) ? "NONEwithRSA" : "NONEwithDSA");
	}

	/**
	 * The hash is signed as given, with no further digesting, so the caller must pass the output
	 * of paramsHash or hashes.
	 */
	static byte[] signHash(PrivateKey key, SecureRandom random, byte[] hash) throws GeneralSecurityException {
		CombinedSignature sig = newSignature(key);
		sig.initSign(key, random);
		sig.update(hash);
		return sig.sign();
	}

	static boolean verifyHash(PublicKey key, byte[] hash, byte[] signature) throws GeneralSecurityException {
		CombinedSignature sig = newSignature(key);
		sig.initVerify(key);
		sig.update(hash);
		return sig.verify(signature);
	}

	static void readFully(HandshakeInput in, byte[] b) throws IOException {
		// A single read must fill the array, and any short count fails as a truncated message. An
		// empty array is accepted whatever read returns.
		if (in.read(b, 0, b.length) != b.length && b.length != 0) {
			throw new SSLProtocolException("handshake message too short");
		}
	}

	/* HelloRequest (type 0): empty; its header is passed over unhashed by the reader */
	static final class HelloRequestMsg extends HandshakeMessage {

		HelloRequestMsg() {
		}

		/**
		 * The body is empty, so nothing is read.
		 */
		HelloRequestMsg(HandshakeInput in) {
		}

		int getType() {
			return 0;
		}

		int getLength() {
			return 0;
		}

		void writeBody(HandshakeOutput out) {
		}

		void dump(PrintStream s) {
			s.println("HelloRequest");
		}
	}

	static final class ClientHelloMsg extends HandshakeMessage {

		ProtocolVersion clientVersion;
		HandshakeRandom clientRandom;
		OpaqueBytes sessionId;
		CipherSuiteList cipherSuites;
		byte[] compression;
		ExtensionBlock extensions = new ExtensionBlock();

		/**
		 * This is the sending form. sessionId and cipherSuites stay null until the caller sets
		 * them, and getLength and writeBody need both. Compression offers only the null method 0.
		 */
		ClientHelloMsg(SecureRandom random, ProtocolVersion pv) {
			clientVersion = pv;
			clientRandom = new HandshakeRandom(random);
			compression = new byte[] { 0 };
		}

		ClientHelloMsg(HandshakeInput in, int length) throws IOException {
			// start counts the bytes available before parsing. What has been consumed is compared
			// with the declared length to decide whether an extension block follows.
			int start = in.available();
			clientVersion = ProtocolVersion.fromBytes(in.getInt8(), in.getInt8());
			clientRandom = new HandshakeRandom(in);
			sessionId = new OpaqueBytes(in.getBytes8());
			cipherSuites = new CipherSuiteList(in);
			compression = in.getBytes8();
			// extensions follow when the message goes on
			if (start - in.available() < length) {
				extensions = new ExtensionBlock(in);
			}
		}

		int getType() {
			return 1;
		}

		int getLength() {
			// For example, an empty session id, 10 suites and no extensions give 2 + 32 + 1 + 0 +
			// (2 + 20) + 1 + 1 + 0 = 59, assuming the suite list encodes as a u16 prefix plus 2
			// bytes per suite.
			return 2 + 32 + 1 + sessionId.size() + cipherSuites.getEncodedLength() + 1 + compression.length
					+ extensions.getEncodedLength();
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putInt8(clientVersion.majorVersion);
			out.putInt8(clientVersion.minorVersion);
			clientRandom.writeTo(out);
			out.putBytes8(sessionId.getBytes());
			cipherSuites.send(out);
			out.putBytes8(compression);
			extensions.writeTo(out);
		}

		void dump(PrintStream s) {
			s.println("ClientHello " + clientVersion);
			clientRandom.dump(s);
			s.println("session id " + sessionId);
			s.println("cipher suites " + cipherSuites);
			s.println("compression " + DebugLogger.toHexString(compression));
			for (Iterator i = extensions.getAll().iterator(); i.hasNext();) {
				s.println(i.next());
			}
		}
	}

	static final class ServerHelloMsg extends HandshakeMessage {

		ProtocolVersion protocolVersion;
		HandshakeRandom serverRandom;
		OpaqueBytes sessionId;
		CipherSuite cipherSuite;
		byte compression;
		ExtensionBlock extensions = new ExtensionBlock();

		/**
		 * Every field except extensions is left for the caller to fill in before sending.
		 */
		ServerHelloMsg() {
		}

		ServerHelloMsg(HandshakeInput in, int length) throws IOException {
			protocolVersion = ProtocolVersion.fromBytes(in.getInt8(), in.getInt8());
			serverRandom = new HandshakeRandom(in);
			sessionId = new OpaqueBytes(in.getBytes8());
			int id = in.getInt16();
			cipherSuite = CipherSuite.valueOf(id);
			// An id that CipherSuite.valueOf does not recognise stops parsing, because the message
			// cannot be used without a suite.
			if (cipherSuite == null) {
				throw new SSLProtocolException("unknown cipher suite " + id);
			}
			compression = (byte) in.getInt8();
			// extensions follow when the message goes on
			if (2 + 32 + 1 + sessionId.size() + 2 + 1 < length) {
				extensions = new ExtensionBlock(in);
			}
		}

		int getType() {
			return 2;
		}

		int getLength() {
			return 2 + 32 + 1 + sessionId.size() + 2 + 1 + extensions.getEncodedLength();
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putInt8(protocolVersion.majorVersion);
			out.putInt8(protocolVersion.minorVersion);
			serverRandom.writeTo(out);
			out.putBytes8(sessionId.getBytes());
			out.putInt16(cipherSuite.id);
			out.putInt8(compression);
			extensions.writeTo(out);
		}

		void dump(PrintStream s) {
			s.println("ServerHello " + protocolVersion);
			serverRandom.dump(s);
			s.println("session id " + sessionId);
			s.println("cipher suite " + cipherSuite);
			s.println("compression " + compression);
			for (Iterator i = extensions.getAll().iterator(); i.hasNext();) {
				s.println(i.next());
			}
		}
	}

	static final class CertificateMsg extends HandshakeMessage {

		private X509Certificate[] chain;
		private byte[][] encoded;
		private int length;

		CertificateMsg(X509Certificate[] certs) throws IOException {
			chain = certs;
			encoded = new byte[certs.length][];
			// length starts with the 3-byte list length. For example, certificates of 500 and 300
			// bytes give 3 + 503 + 303 = 809.
			length = 3;
			try {
				for (int i = 0; i < certs.length; i++) {
					encoded[i] = certs[i].getEncoded();
					length += 3 + encoded[i].length;
				}
			} catch (CertificateException e) {
				throw new SSLException(e);
			}
		}

		CertificateMsg(HandshakeInput in) throws IOException {
			// The list length is trusted only until the loop ends, and the leftover count then has
			// to reach exactly zero.
			int remaining = in.getInt24();
			length = 3 + remaining;
			List certs = new ArrayList();
			List bytes = new ArrayList();
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				while (remaining > 0) {
					byte[] cert = in.getBytes24();
					// A certificate that runs past the declared list drives remaining below zero,
					// and the check after the loop rejects it.
					remaining -= 3 + cert.length;
					bytes.add(cert);
					certs.add(cf.generateCertificate(new ByteArrayInputStream(cert)));
				}
			} catch (CertificateException e) {
				// A certificate that cannot be parsed is reported as a protocol error, with the
				// original exception kept as the cause.
				throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
			}
			if (remaining != 0) {
				throw new SSLProtocolException("bad certificate list length");
			}
			chain = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
			encoded = (byte[][]) bytes.toArray(new byte[bytes.size()][]);
		}

		X509Certificate[] getCertificates() {
			return chain;
		}

		int getType() {
			return 11;
		}

		int getLength() {
			return length;
		}

		void writeBody(HandshakeOutput out) throws IOException {
			// The list length is derived from length, so it always matches the vectors written
			// after it.
			out.putInt24(length - 3);
			for (int i = 0; i < encoded.length; i++) {
				out.putBytes24(encoded[i]);
			}
		}

		void dump(PrintStream s) {
			s.println("Certificate, " + chain.length + " in the chain");
			for (int i = 0; i < chain.length; i++) {
				s.println(chain[i]);
			}
		}
	}

	/* ServerKeyExchange (type 12) */
	static abstract class ServerKeyExchangeMsg extends HandshakeMessage {

		int getType() {
			return 12;
		}
	}

	/* ServerKeyExchange with RSA parameters (RSA export): modulus, exponent, signature */
	static final class RsaServerKeyExchangeMsg extends ServerKeyExchangeMsg {

		private byte[] modulus;
		private byte[] exponent;
		private byte[] signature;
		private PublicKey publicKey;

		/**
		 * The ephemeral key's modulus and exponent are the parameters. The certificate's signing
		 * key signs them together with both randoms.
		 */
		RsaServerKeyExchangeMsg(PublicKey ephemeralKey, PrivateKey signingKey, HandshakeRandom clientRandom,
				HandshakeRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
			RSAPublicKey rsaKey = (RSAPublicKey) ephemeralKey;
			publicKey = ephemeralKey;
			modulus = toUnsigned(rsaKey.getModulus());
			exponent = toUnsigned(rsaKey.getPublicExponent());
			signature = signHash(signingKey, random,
					paramsHash(signingKey, clientRandom.bytes, serverRandom.bytes, params()));
		}

		/**
		 * The key is rebuilt from the received bytes, but the signature is only stored here. It is
		 * checked when the caller invokes verify with the certificate key.
		 */
		RsaServerKeyExchangeMsg(HandshakeInput in, PublicKey certKey, int length) throws IOException, GeneralSecurityException {
			modulus = in.getBytes16();
			exponent = in.getBytes16();
			signature = in.getBytes16();
			publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
		}

		private byte[] params() {
			return vectors16(new byte[][] { modulus, exponent });
		}

		/* checks the signature with the server certificate's key */
		boolean verify(PublicKey certKey, HandshakeRandom clientRandom, HandshakeRandom serverRandom)
				throws GeneralSecurityException {
			return verifyHash(certKey, paramsHash(certKey, clientRandom.bytes, serverRandom.bytes, params()), signature);
		}

		/* the ephemeral RSA key to encrypt the pre-master secret with */
		PublicKey getPublicKey() {
			return publicKey;
		}

		int getLength() {
			// The 6 bytes are the three u16 length prefixes.
			return 6 + modulus.length + exponent.length + signature.length;
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putBytes16(modulus);
			out.putBytes16(exponent);
			out.putBytes16(signature);
		}

		void dump(PrintStream s) {
			s.println("ServerKeyExchange RSA");
			s.println("modulus " + new BigInteger(1, modulus));
			s.println("exponent " + new BigInteger(1, exponent));
		}
	}

	/* ServerKeyExchange with Diffie-Hellman parameters: p, g, Ys, and a signature unless anonymous */
	static final class DhServerKeyExchangeMsg extends ServerKeyExchangeMsg {

		private byte[] p;
		private byte[] g;
		private byte[] ys;
		private byte[] signature;
		private boolean use512;

		/**
		 * This constructor leaves signature null, which gives the anonymous form with no signature
		 * field.
		 */
		DhServerKeyExchangeMsg(DHKeyAgreement dh) {
			p = toUnsigned(dh.getPrime());
			g = toUnsigned(dh.getGenerator());
			ys = toUnsigned(dh.getPublicValue());
		}

		DhServerKeyExchangeMsg(DHKeyAgreement dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
				SecureRandom random) throws GeneralSecurityException {
			this(dh);
			// The signature is computed after this(dh), because params() reads p, g and Ys.
			signature = signHash(key, random, paramsHash(key, clientRandom, serverRandom, params()));
		}

		DhServerKeyExchangeMsg(HandshakeInput in, boolean use512) throws IOException, GeneralSecurityException {
			p = in.getBytes16();
			g = in.getBytes16();
			ys = in.getBytes16();
			// The flag is kept only so the caller can query it later.
			this.use512 = use512;
		}

		DhServerKeyExchangeMsg(HandshakeInput in, PublicKey key, byte[] clientRandom, byte[] serverRandom, int length,
				boolean use512) throws IOException, GeneralSecurityException {
			this(in, use512);
			// Fields are read in wire order, p, g and Ys, then the signature. A failed check
			// throws instead of returning false, so an instance built this way always passed
			// verification.
			signature = in.getBytes16();
			if (!verifyHash(key, paramsHash(key, clientRandom, serverRandom, params()), signature)) {
				throw new SignatureException("server key exchange signature does not verify");
			}
		}

		private byte[] params() {
			return vectors16(new byte[][] { p, g, ys });
		}

		BigInteger getModulus() {
			return new BigInteger(1, p);
		}

		BigInteger getGenerator() {
			return new BigInteger(1, g);
		}

		BigInteger getPublicValue() {
			return new BigInteger(1, ys);
		}

		boolean isUse512() {
			return use512;
		}

		int getLength() {
			// The 6 bytes are the three u16 prefixes. The signature adds its own prefix only when
			// it is present.
			return 6 + p.length + g.length + ys.length + (signature == null ? 0 : 2 + signature.length);
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putBytes16(p);
			out.putBytes16(g);
			out.putBytes16(ys);
			if (signature != null) {
				out.putBytes16(signature);
			}
		}

		void dump(PrintStream s) {
			s.println("ServerKeyExchange DH" + (signature == null ? " anonymous" : ""));
			s.println("p " + DebugLogger.toHexString(p));
			s.println("g " + DebugLogger.toHexString(g));
			s.println("Ys " + DebugLogger.toHexString(ys));
		}
	}

	static final class CertificateRequestMsg extends HandshakeMessage {

		/* rsa_sign, dss_sign */
		private static final byte[] TYPES = { 1, 2 };

		byte[] certificateTypes;
		private byte[][] authorities;
		private int length;

		CertificateRequestMsg(X509Certificate[] issuers, CipherSuite.KeyExchange keyExchange) {
			// The request always asks for rsa_sign and dss_sign, whatever the key exchange is.
			certificateTypes = TYPES;
			if (issuers == null) {
				// A null issuer list is treated as empty, which gives the minimum length of 5
				// bytes.
				issuers = new X509Certificate[0];
			}
			authorities = new byte[issuers.length][];
			// For example, one 50-byte name gives 1 + 2 + 2 + 52 = 57.
			length = 1 + certificateTypes.length + 2;
			for (int i = 0; i < issuers.length; i++) {
				authorities[i] = issuers[i].getSubjectX500Principal().getEncoded();
				length += 2 + authorities[i].length;
			}
		}

		CertificateRequestMsg(HandshakeInput in) throws IOException {
			certificateTypes = in.getBytes8();
			int remaining = in.getInt16();
			length = 1 + certificateTypes.length + 2 + remaining;
			List names = new ArrayList();
			while (remaining > 0) {
				byte[] name = in.getBytes16();
				// A name that runs past the declared total makes remaining negative and is
				// rejected after the loop.
				remaining -= 2 + name.length;
				names.add(name);
			}
			if (remaining != 0) {
				throw new SSLProtocolException("bad certificate authorities length");
			}
			authorities = (byte[][]) names.toArray(new byte[names.size()][]);
		}

		/**
		 * The stored DER names are parsed only when they are asked for. A malformed name becomes a
		 * protocol error.
		 */
		X500Principal[] getAuthorities() throws IOException {
			X500Principal[] names = new X500Principal[authorities.length];
			for (int i = 0; i < authorities.length; i++) {
				try {
					names[i] = new X500Principal(authorities[i]);
				} catch (IllegalArgumentException e) {
					throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
				}
			}
			return names;
		}

		int getType() {
			return 13;
		}

		int getLength() {
			return length;
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putBytes8(certificateTypes);
			// This writes the total size of the names. With the 57-byte example above it is 57 - 3
			// - 2 = 52.
			out.putInt16(length - 3 - certificateTypes.length);
			for (int i = 0; i < authorities.length; i++) {
				out.putBytes16(authorities[i]);
			}
		}

		void dump(PrintStream s) {
			s.println("CertificateRequest types " + DebugLogger.toHexString(certificateTypes));
			for (int i = 0; i < authorities.length; i++) {
				try {
					// A name that cannot be parsed is printed as hex, so dump never fails.
					s.println(new X500Principal(authorities[i]));
				} catch (IllegalArgumentException e) {
					s.println(DebugLogger.toHexString(authorities[i]));
				}
			}
		}
	}

	static final class ServerHelloDoneMsg extends HandshakeMessage {

		ServerHelloDoneMsg() {
		}

		/**
		 * The body is empty, so nothing is read.
		 */
		ServerHelloDoneMsg(HandshakeInput in) {
		}

		int getType() {
			return 14;
		}

		int getLength() {
			return 0;
		}

		void writeBody(HandshakeOutput out) {
		}

		void dump(PrintStream s) {
			s.println("ServerHelloDone");
		}
	}

	static final class CertificateVerifyMsg extends HandshakeMessage {

		private byte[] signature;

		CertificateVerifyMsg(HandshakeInput in) throws IOException {
			signature = in.getBytes16();
		}

		CertificateVerifyMsg(ProtocolVersion pv, HandshakeHash state, PrivateKey key, byte[] master, SecureRandom random)
				throws GeneralSecurityException {
			// The signature covers the handshake hashes as cloned from state at the moment of
			// construction.
			signature = signHash(key, random, hashes(pv, state.getMd5Digest(), state.getSha1Digest(), key, master));
		}

		boolean verify(ProtocolVersion pv, HandshakeHash state, PublicKey key, byte[] master)
				throws GeneralSecurityException {
			// Fresh clones are taken from state at call time, so which messages are covered
			// depends on when the caller calls this.
			return verify(pv, state.getMd5Digest(), state.getSha1Digest(), key, master);
		}

		boolean verify(ProtocolVersion pv, MessageDigest md5, MessageDigest sha, PublicKey key, byte[] master)
				throws GeneralSecurityException {
			return verifyHash(key, hashes(pv, md5, sha, key, master), signature);
		}

		/* the handshake hashes signed: TLS as they are, SSL 3.0 with the master secret and pads */
		private static byte[] hashes(ProtocolVersion pv, MessageDigest md5, MessageDigest sha, Key key, byte[] master) {
			byte[] shaHash;
			byte[] md5Hash;
			// In TLS the plain handshake digests are signed. SSL 3.0 mixes in the master secret
			// through ssl3Hash with no sender.
			if (isTls(pv)) {
				shaHash = sha.digest();
				md5Hash = md5.digest();
			} else {
				shaHash = ssl3Hash(sha, null, master, SslMac.IPAD_40, SslMac.OPAD_40);
				md5Hash = ssl3Hash(md5, null, master, SslMac.IPAD_48, SslMac.OPAD_48);
			}
			// An RSA key signs MD5 followed by SHA-1, and any other key signs the SHA-1 hash
			// alone, which matches paramsHash.
			return isRsa(key) ? concat(md5Hash, shaHash) : shaHash;
		}

		int getType() {
			return 15;
		}

		int getLength() {
			return 2 + signature.length;
		}

		void writeBody(HandshakeOutput out) throws IOException {
			out.putBytes16(signature);
		}

		void dump(PrintStream s) {
			s.println("CertificateVerify");
		}
	}

	/* Finished: sender 1 is the client, 2 the server */
	static final class FinishedMsg extends HandshakeMessage {

		private byte[] verifyData;

		FinishedMsg(ProtocolVersion pv, HandshakeInput in) throws IOException {
			// The expected length comes from the negotiated version, 12 bytes for TLS and 36 for
			// SSL 3.0, because the message carries no length of its own.
			verifyData = new byte[isTls(pv) ? 12 : 36];
			readFully(in, verifyData);
		}

		FinishedMsg(ProtocolVersion pv, HandshakeHash state, int sender, byte[] master) {
			verifyData = compute(pv, state, sender, master);
		}

		boolean verify(ProtocolVersion pv, HandshakeHash state, int sender, byte[] master) {
			// The value is recomputed from the local hashes and compared with the received bytes
			// through MessageDigest.isEqual.
			return MessageDigest.isEqual(verifyData, compute(pv, state, sender, master));
		}

		byte[] getVerifyData() {
			return verifyData;
		}

		/*
		 * TLS: PRF(master, finished label, MD5(handshake) + SHA-1(handshake)), 12 bytes.
		 * SSL 3.0: the MD5 and SHA-1 hashes of handshake + sender + master + pads, 36 bytes.
		 */
		private static byte[] compute(ProtocolVersion pv, HandshakeHash state, int sender, byte[] master) {
			MessageDigest md5 = state.getMd5Digest();
			MessageDigest sha = state.getSha1Digest();
			// In TLS the PRF is given fresh digest objects, while the finished hash halves come
			// from the handshake clones. The label follows the sender.
			if (isTls(pv)) {
				byte[] out = new byte[12];
				TlsPrf.tlsPrf(CryptoFactory.getMd5Digest(), CryptoFactory.getSha1Digest(), master,
						sender == 1 ? TlsPrf.LABEL_CLIENT_FINISHED : TlsPrf.LABEL_SERVER_FINISHED,
						md5.digest(), sha.digest(), out);
				return out;
			}
			// The SSL 3.0 value joins MD5 (16 bytes) and SHA-1 (20 bytes), giving 36.
			byte[] s = sender == 1 ? TlsPrf.SSL3_SENDER_CLIENT : TlsPrf.SSL3_SENDER_SERVER;
			return concat(ssl3Hash(md5, s, master, SslMac.IPAD_48, SslMac.OPAD_48),
					ssl3Hash(sha, s, master, SslMac.IPAD_40, SslMac.OPAD_40));
		}

		int getType() {
			return 20;
		}

		int getLength() {
			return verifyData.length;
		}

		void writeBody(HandshakeOutput out) throws IOException {
			// The body has no length prefix, so the reader relies on the version to know its size.
			out.write(verifyData, 0, verifyData.length);
		}

		void dump(PrintStream s) {
			s.println("Finished " + DebugLogger.toHexString(verifyData));
		}
	}
}
