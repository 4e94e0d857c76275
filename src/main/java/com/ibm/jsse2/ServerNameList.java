/*
 * Reads a server_name extension from a handshake into a list of entries. Each entry keeps its name
 * type and raw bytes, plus a decoded name for type 0. The constructor reads entries until the
 * extension length is used up and refuses any entry that would run past it. toString prints the
 * type and then the list, each entry by its own toString.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ServerNameList extends Extension
{
	static final int EMPTY_LENGTH =  0;

	/**
	 * Holds ServerName objects in the order read; duplicates are kept.
	 */
	private List entries = new ArrayList();

	static class ServerName
	{
		final int length;
		final int nameType;
		String name;
		final byte[] bytes;

		ServerName( HandshakeInput in ) throws IOException
		{
			// This length counts the bytes after its own two-byte field, so an entry spans length
			// plus two.
			this.length = in.getInt16();
			this.nameType = in.getInt8();
			// The bytes are read whatever the type, so the next entry starts after this one even
			// for unknown types.
			this.bytes = in.getBytes16();

			if ( this.nameType == 0 )
			{
				try
				{
					this.name = new String( this.bytes, decodeString( "" ) );
				}
				catch ( UnsupportedEncodingException e )
				{
					// the charset name is blank: the name stays unread, the hello goes on
				}
			}
			else
			{
				this.name = null;
			}
		}

		public String toString()
		{
			if ( this.nameType == 0 )
			{
				return decodeString( "" ) + name;
			}

			// Names of other types are shown as their type number and hex bytes.
			return decodeString( "" ) + nameType + decodeString( "" ) + DebugLogger.toHexString( this.bytes );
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
						key = 57;
						break;
					case 1:
						key = 49;
						break;
					case 2:
						key = 110;
						break;
					case 3:
						key = 42;
						break;
					default:
						key = 113;
						break;
				}

				string[ i ] ^= ( char ) key;
				i++;
			}
			
			return new String( string );
		}
	}

	ServerNameList( HandshakeInput in, int extensionLength ) throws IOException
	{
		super( ExtensionType.SERVER_NAME );

		// Parse the server name list
		//
		while ( extensionLength > 0 )
		{
			ServerName name = new ServerName( in );

			// The entry has already been read from the input when this throws. Example: with 14
			// bytes left, a length field of 12 takes 14 bytes and ends the loop, while a field of
			// 20 needs 22 and is refused.
			if ( name.length + 2 > extensionLength )
			{
				throw new SSLProtocolException( decodeString( "" ) );
			}

			this.entries.add( name );
			extensionLength -= name.length + 2;
		}

		if ( extensionLength != 0 )
		{
			throw new SSLProtocolException( decodeString( "" ) );
		}
	}

	int getEncodedLength()
	{
		throw new RuntimeException( decodeString( "" ) );
	}

	void writeTo( HandshakeOutput out ) throws IOException
	{
		throw new RuntimeException( decodeString( "" ) );
	}

	public String toString()
	{
		return decodeString( "" ) + this.type + decodeString( "" ) + this.entries.toString();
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
					key = 46;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 117;
					break;
			}

			string[ i ] ^= ( char ) key;
			i++;
		}
		
		return new String( string );
	}
}
