/*
 * Both sides of the RSA key exchange message: the client makes a 48-byte pre-master secret and
 * encrypts it with the server's public key, and the server decrypts it with its private key. The
 * negotiated version pv only picks the block's encoding, and the secret's first two bytes always
 * hold the ClientHello version.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

/*
 * The RSA ClientKeyExchange (RFC 2246 7.4.7.1, RFC 6101 5.6.7): the pre-master
 * secret, client version + 46 random bytes, encrypted with the server's RSA key.
 * TLS sends the encrypted block as a u16 vector, SSL 3.0 bare.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

	private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

	byte[] preMasterSecret;

	private byte[] encrypted;

	private final ProtocolVersion protocolVersion;

	/* client: makes the secret with the version of its ClientHello and encrypts it */
	RsaClientKeyExchange(ProtocolVersion pv, ProtocolVersion clientVersion, SecureRandom random, PublicKey key)
			throws IOException {
		protocolVersion = pv;
		// The secret carries the ClientHello version, which the server checks after decrypting.
		preMasterSecret = newSecret(clientVersion, random);
		try {
			Cipher rsa = CryptoFactory.getCipher(RSA_PKCS1);
			rsa.init(Cipher.ENCRYPT_MODE, key, random);
			encrypted = rsa.doFinal(preMasterSecret);
		} catch (GeneralSecurityException e) {
			throw new SSLException(e);
		}
	}

	/* server: reads and decrypts the secret; clientVersion is the version of the ClientHello */
	RsaClientKeyExchange(ProtocolVersion pv, ProtocolVersion clientVersion, SecureRandom random, HandshakeInput in,
			int length, PrivateKey key) throws IOException {
		protocolVersion = pv;
		if (isTls(pv)) {
			encrypted = in.getBytes16();
		} else {
			// SSL 3.0 has no length prefix, so the whole message body length given by the caller
			// is the block.
			encrypted = new byte[length];
			readFully(in, encrypted);
		}
		Cipher rsa;
		try {
			rsa = CryptoFactory.getCipher(RSA_PKCS1);
		} catch (GeneralSecurityException e) {
			// Only a missing cipher is a hard failure; problems with the block itself are handled
			// below.
			throw new SSLException(e);
		}
		byte[] secret = null;
		try {
			rsa.init(Cipher.DECRYPT_MODE, key);
			secret = rsa.doFinal(encrypted);
		} catch (GeneralSecurityException e) {
			// a bad block is not told apart from a bad version: see below
		}
		// RFC 2246 7.4.7.1: go on with a random secret, so that the Finished messages fail
		if (secret == null || secret.length != 48 || secret[0] != clientVersion.majorVersion
				|| secret[1] != clientVersion.minorVersion) {
			// Example: a block that decrypts to 47 bytes, or to 48 bytes starting with 3,0 when
			// the ClientHello said 3,1, is replaced the same way as one that fails to decrypt.
			secret = newSecret(clientVersion, random);
		}
		preMasterSecret = secret;
	}

	private static byte[] newSecret(ProtocolVersion version, SecureRandom random) {
		byte[] secret = new byte[48];
		random.nextBytes(secret);
		secret[0] = version.majorVersion;
		secret[1] = version.minorVersion;
		return secret;
	}

	int getType() {
		return 16;
	}

	int getLength() {
		// A 256-byte block is 258 bytes under TLS and 256 under SSL 3.0.
		return isTls(protocolVersion) ? 2 + encrypted.length : encrypted.length;
	}

	void writeBody(HandshakeOutput out) throws IOException {
		if (isTls(protocolVersion)) {
			out.putBytes16(encrypted);
		} else {
			out.write(encrypted, 0, encrypted.length);
		}
	}

	void dump(PrintStream s) {
		s.println("ClientKeyExchange RSA, " + encrypted.length + " bytes encrypted");
	}
}
