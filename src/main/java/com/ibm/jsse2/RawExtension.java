/*
 * Keeps an extension whose body is not parsed, as raw bytes, so it can be written back exactly as
 * read. It writes the two-byte type id and then the payload through putBytes16, which
 * getEncodedLength counts as 4 bytes plus the payload.
 */
package com.ibm.jsse2;

import java.io.IOException;

final class RawExtension extends Extension
{
	private final byte[] payload;

	RawExtension( HandshakeInput in, int length, ExtensionType type ) throws IOException
	{
		super( type );

		this.payload = new byte[ length ];

		// A zero length skips the read and leaves an empty payload array.
		if ( length != 0 )
		{
			in.read( this.payload );
		}
	}

	int getEncodedLength()
	{
		return 4 + this.payload.length;
	}

	void writeTo( HandshakeOutput out ) throws IOException
	{
		out.putInt16( this.type.id );
		out.putBytes16( this.payload );
	}

	public String toString()
	{
		// The text shows the extension type followed by a hex dump of the payload.
		return decodeString( "" ) + this.type + decodeString( "" ) + DebugLogger.toHexString( this.payload );
	}

	// Restores a string scrambled with a repeating five-value XOR
	private static String decodeString( String scrambled )
	{
		char[] string = scrambled.toCharArray();

		int count = string.length;
		int i = 0;

		while ( i < count )
		{
			int key;

			switch ( i % 5 )
			{
				case 0:
					key = 28;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 72;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 21;
					break;
			}

			string[ i ] ^= ( char ) key;
			i++;
		}
		
		return new String( string );
	}
}
