/*
 * Encodes and decodes the Diffie-Hellman ClientKeyExchange body. An instance is built from a
 * public value for sending, read from a HandshakeInput, or left empty; getLength and writeBody
 * both depend on whether yc is null.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/*
 * The Diffie-Hellman ClientKeyExchange (RFC 2246 7.4.7.2): the client's public
 * value Yc as a u16 vector, or nothing when the client certificate holds it.
 */
final class DhClientKeyExchange extends HandshakeMessage {

	private byte[] yc;

	/* implicit Yc: empty body */
	DhClientKeyExchange() {
	}

	DhClientKeyExchange(BigInteger publicValue) {
		// Removes the sign byte, so Yc goes out as the shortest unsigned big-endian value.
		yc = toUnsigned(publicValue);
	}

	DhClientKeyExchange(HandshakeInput in) throws IOException {
		yc = in.getBytes16();
	}

	/* the client's public value */
	BigInteger getPublicValue() {
		return new BigInteger(1, yc);
	}

	int getType() {
		return 16;
	}

	int getLength() {
		// A 128-byte Yc gives a 130-byte body, the 2 extra bytes being the u16 length prefix. The
		// implicit form gives 0, and writeBody then writes nothing.
		return yc == null ? 0 : 2 + yc.length;
	}

	void writeBody(HandshakeOutput out) throws IOException {
		if (yc != null) {
			out.putBytes16(yc);
		}
	}

	void dump(PrintStream s) {
		s.println("ClientKeyExchange DH" + (yc == null ? " implicit" : " Yc " + DebugLogger.toHexString(yc)));
	}
}
