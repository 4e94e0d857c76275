package com.ibm.jsse2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ProtocolNameList extends Extension
{
	static final int EMPTY_LENGTH =  0;

	private List entries = new ArrayList();

	static class ProtocolName
	{
		final int length;
		final int nameType;
		String name;
		final byte[] bytes;

		ProtocolName( AlertSender in ) throws IOException
		{
			this.length = in.getInt16();
			this.nameType = in.getInt8();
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

	ProtocolNameList( AlertSender in, int extensionLength ) throws IOException
	{
		super( ExtensionType.PROTOCOL_NAME_LIST );

		// Parse the Protocol Name List
		//
		while ( extensionLength > 0 )
		{
			ProtocolName name = new ProtocolName( in );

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
