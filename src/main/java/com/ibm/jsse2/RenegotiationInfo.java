/*
 * Models the renegotiation_info extension, whose body is a one-byte length followed by that many
 * bytes. It can be the shared empty value, a copy of one array, the concatenation of two arrays,
 * or a value read from a handshake. encodedLength is the body size written in the extension
 * header, while getEncodedLength counts the whole extension, including the type and length fields.
 */
package com.ibm.jsse2;

import java.io.IOException;

final class RenegotiationInfo extends Extension
{
	final int length;
	final byte[] data;
	final int encodedLength;

	/**
	 * Empty form: length 0 and no data, a one-byte body and five bytes in all.
	 */
	static final RenegotiationInfo EMPTY = new RenegotiationInfo( (byte) 0 );

	private RenegotiationInfo( byte length )
	{
		super( ExtensionType.RENEGOTIATION_INFO );

		this.length = length;
		this.data = null;
		this.encodedLength = this.length + 1;
	}

	RenegotiationInfo( byte[] data )
	{
		super( ExtensionType.RENEGOTIATION_INFO );

		this.length = data.length;
		// The data is copied, so later changes to the caller's array do not alter the extension.
		this.data = new byte[ this.length ];
		System.arraycopy( data, 0, this.data, 0, data.length );
		this.encodedLength = this.length + 1;
	}

	RenegotiationInfo( byte[] data1, byte[] data2 )
	{
		super( ExtensionType.RENEGOTIATION_INFO );

		// Example: two 12-byte arrays give length 24 and encodedLength 25.
		this.length = data1.length + data2.length;
		this.data = new byte[ this.length ];
		System.arraycopy( data1, 0, this.data, 0, data1.length );
		System.arraycopy( data2, 0, this.data, data1.length, data2.length );
		this.encodedLength = this.length + 1;
	}

	RenegotiationInfo( HandshakeInput in, int length ) throws IOException
	{
		super( ExtensionType.RENEGOTIATION_INFO );

		// Here the header length is kept as the caller gives it rather than recomputed from the
		// length byte.
		this.encodedLength = length;

		this.length = in.getInt8();

		// Read the data only when the length byte is non-zero.
		//
		if ( this.length != 0 )
		{
			this.data = new byte [ this.length ];
			in.read( this.data );
		}
		else
		{
			this.data = null;
		}
	}

	int getEncodedLength()
	{
		int retValue;
		// Two type bytes, two header length bytes and the length byte, as writeTo puts them: 24
		// bytes of data give 29.
		retValue = this.length + 5;

		return ( retValue );
	}

	void writeTo( HandshakeOutput out ) throws IOException
	{
		out.putInt16( this.type.id );
		out.putInt16( this.encodedLength );
		out.putInt8( this.length );

		if ( this.length != 0 )
		{
			out.write( this.data );
		}

		return;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append( decodeString( "" ) + this.type 
				+decodeString( "" )+length+decodeString( "" ) );

		if ( this.data == null )
		{
			buf.append( decodeString( "" ) );
		}
		else
		{
			for ( int i = 0; i < this.data.length; i++ )
			{
				if ( i != 0 )
				{
					buf.append( decodeString( "" ) );
				}

				buf.append(this.data[ i ] & 0xff);
			}
		}

		buf.append( decodeString( "" ) );

		return ( buf.toString() );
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
					key = 54;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 85;
					break;
			}

			string[ i ] ^= ( char ) key;
			i++;
		}
		
		return new String( string );
	}
}
