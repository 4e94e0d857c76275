/*
 * Serves as the base for Hello extensions. Each extension keeps its ExtensionType and must write
 * exactly as many bytes as getEncodedLength reports.
 */
package com.ibm.jsse2;

import java.io.IOException;

/*
 * One extension of a Hello message: type u16, then its data as a u16 vector
 */
abstract class Extension
{
	final ExtensionType type;

	Extension( ExtensionType type )
	{
		this.type = type;
	}

	// bytes written by writeTo, type and length included
	abstract int getEncodedLength();

	abstract void writeTo( HandshakeOutput out ) throws IOException;
}
