/*
 * Holds the extensions of a hello message. One constructor parses them from handshake input; the
 * other starts empty so a list can be built up with add. Parsed blocks remember their wire length,
 * add clears that cached value, and getEncodedLength rebuilds it from the items. writeTo uses that
 * length both for the two-byte prefix and to write nothing at all when there are no extensions.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/*
 * Extension Block 
 */
final class ExtensionBlock
{
	/**
	 * Encoded size including the two-byte prefix. A value of -1 forces a recount; the default 0 of
	 * the empty block already means "write nothing".
	 */
	private int cachedLength;
	private List items;

	ExtensionBlock()
	{
		// Shared empty list; add swaps in a real ArrayList before its first insert.
		this.items = Collections.EMPTY_LIST;
	}

	ExtensionBlock( HandshakeInput in ) throws IOException
	{
		int size = in.getInt16();

		this.items = new ArrayList();
		// For example, a declared size of 10 gives an encoded length of 12.
		this.cachedLength = size + 2;

		// Parse the extensions
		//
		while ( size > 0 )
		{
			int type = in.getInt16();
			int len = in.getInt16();

			// Each entry needs 4 header bytes plus its body within what is left. For example, with
			// size 6 a len of 3 fails, because 3 > 2.
			if ( len > size - 4 )
			{
				throw new SSLProtocolException( decodeString( "" ) );
			}

			Extension item;
			ExtensionType xt = ExtensionType.valueOf( type );

			if ( xt == ExtensionType.SERVER_NAME )
			{
				item = new ServerNameList( in, len );
			}
			else if ( xt == ExtensionType.RENEGOTIATION_INFO )
			{
				item = new RenegotiationInfo( in, len );
			}
			else
			{
				item = new RawExtension( in, len, xt );
			}

			this.items.add( item );
			// Since len never exceeds size - 4, size stays at or above zero and the loop ends
			// exactly at 0.
			size -= len + 4;
		}

		if ( size != 0 )
		{
			throw new SSLProtocolException( decodeString( "" ) );
		}
	}

	List getAll()
	{
		return this.items;
	}

	void add( Extension item )
	{
		if ( this.items.isEmpty() )
		{
			this.items = new ArrayList();
		}

		this.items.add( item );

		this.cachedLength = -1;
	}

	Extension get( ExtensionType context )
	{
		for ( Iterator i = this.items.iterator(); i.hasNext(); )
		{
			Extension item = (Extension) i.next();

			// Types are compared by identity and the first match wins, so duplicate types after it
			// are never returned.
			if ( item.type == context ) 
			{
				return item;
			}
		}

		return null;
	}

	int getEncodedLength()
	{
		int retVal;

		if ( this.cachedLength < 0 )
		{
			// No items means no bytes at all, not even a zero length prefix.
			if ( this.items.isEmpty() )
			{
				this.cachedLength = 0;
			}
			else
			{
				this.cachedLength = 2;

				for ( Iterator i = this.items.iterator(); i.hasNext(); )
				{
					Extension item = (Extension) i.next();
					this.cachedLength += item.getEncodedLength();
				}
			}
		}

		retVal = this.cachedLength;
		return ( retVal );
	}

	void writeTo( HandshakeOutput out ) throws IOException
	{
		int length = this.getEncodedLength();
		
		if ( length == 0 )
		{
			return;
		}

		// The prefix leaves out its own two bytes. For example, items of 8 and 5 bytes give a
		// length of 15 and a prefix of 13.
		out.putInt16( length - 2 );

		for ( Iterator i = this.items.iterator(); i.hasNext(); )
		{
			((Extension) i.next()).writeTo( out );
		}

		return;
	}

	void printTo( PrintStream out ) throws IOException
	{
		for ( Iterator i = this.items.iterator(); i.hasNext(); )
		{
			out.println( ( (Extension) i.next() ).toString() );
		}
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
					key = 108;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 65;
					break;
			}

			string[ i ] ^= ( char ) key;
			i++;
		}
		
		return new String( string );
	}
}
