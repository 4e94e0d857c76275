/*
 * Buffers one outgoing record of a single content type. Bytes are written after five reserved
 * header bytes, may get a MAC appended and be encrypted in place, and are then framed and sent,
 * either to a stream by flushRecord or into ByteBuffers by fillBuffers. Bytes are fed to the
 * handshake hash as they are flushed, tracked by flushedCount, so setHandshakeHash must be called
 * first. The first record is rewritten with a two-byte header when helloVersion is SSL2 and
 * isClientHello matches. Both framing methods reset the buffer afterward.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

import javax.net.ssl.SSLException;

final class RecordOutput extends ByteArrayOutputStream implements DebugFlags
{
	/**
	 * Used without a null check by every flush, so it must be set before flushBuffer or
	 * writeMessage runs.
	 */
	private HandshakeHash handshakeHash;
	/**
	 * Index in buf up to which bytes have been hashed. It starts at 5 so the header is never
	 * hashed; the hello rewrite sets it to 2.
	 */
	private int flushedCount;
	/**
	 * True until the first record is framed, so the hello rewrite is tried at most once.
	 */
	private boolean firstHello;

	private final byte contentType;
	/**
	 * Written into bytes 1 and 2 of the five-byte header; helloVersion only decides whether the
	 * rewrite happens.
	 */
	private ProtocolVersion version;
	private ProtocolVersion helloVersion;

	private final static DebugLogger debug = DebugLogger.getInstance( decodeString( "" ) );
	// SSLv2 cipher kinds (first and last byte) of the suites 0x0000-0x000A
	private static int[] extIds = new int[] { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
	/**
	 * Third byte of the extra entry writeCipherSuite appends, indexed like extIds by the suite's
	 * second byte.
	 */
	private static int[] extSizes = new int[] { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };

	RecordOutput( byte contentType )
	{
		super( RecordOutput.bufferSizeFor( contentType ) );
		this.firstHello = true;
		this.version = ProtocolVersion.preferredVersion;
		this.helloVersion = ProtocolVersion.DEFAULT_VERSION;
		// Bytes 0 to 4 are reserved for the header written at framing time, so the payload always
		// starts at index 5 and a count of 5 means empty.
		this.count = 5;
		this.contentType = contentType;
		this.flushedCount = this.count;
	}

	private static int bufferSizeFor( byte contentType )
	{
		// This is only a starting size, since the ByteArrayOutputStream buffer grows when writes
		// need more room.
		if ( contentType == 20 || contentType == 21 )
			return 283;
		
		return 16665;
	}
	
	synchronized void setVersion( ProtocolVersion version )
	{
		this.version = version;
	}

	synchronized void setHelloVersion( ProtocolVersion helloVersion )
	{
		this.helloVersion = helloVersion;
	}

	public synchronized void reset()
	{
		super.reset();
		// super.reset sets count to 0, and restoring 5 keeps the header space free.
		this.count = 5;
		this.flushedCount = this.count;
	}

	void setHandshakeHash( HandshakeHash handshakeHash )
	{
		this.handshakeHash = handshakeHash;
	}

	void flushBuffer()
	{
		// Only bytes not yet hashed are passed on, so repeated calls never hash a byte twice.
		int length = this.count - this.flushedCount;

		if ( length > 0 )
		{
			this.sendBytes( this.buf, this.flushedCount, length );
			this.flushedCount = this.count;
		}
	}

	private void sendBytes( byte[] bytes, int offset, int length )
	{
		if ( RecordOutput.debug != null && DebugLogger.isEnabled( decodeString( "" ) ) )
		{
			try
			{
				// The hex dump goes to standard output, and an IOException from it is swallowed so
				// the hash update below still runs.
				HexDumpEncoder hd = new HexDumpEncoder();
				System.out.println( decodeString( "" ) + length );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				hd.encodeBuffer( new ByteArrayInputStream( bytes, this.flushedCount, length ), baos );
				System.out.println( baos.toString( decodeString( "" ) ) );
			}
			catch ( IOException e )
			{
			}
		}

		this.handshakeHash.update( bytes, this.flushedCount, length );
		this.flushedCount = this.count;
	}

	boolean isEmpty()
	{
		return this.count == 5;
	}

	void writeMessage( SslMac mac ) throws IOException
	{
		// Handshake bytes are hashed before the MAC is appended, so MAC bytes never reach the
		// handshake hash.
		if ( this.contentType == 22 )
		{
			this.flushBuffer();
		}

		// A zero-size MAC appends nothing. Otherwise the MAC over buf[5..count) is appended
		// through write, which raises count.
		if ( mac.getMacSize() != 0 )
		{
			this.write( mac.computeMac( this.contentType, this.buf, 5, this.count - 5 ) );
		}
		return;
	}

	void encryptPayload( CipherMode cipher )
	{
		int len = this.count - 5;
		// The cipher overwrites the payload in place and may return a different length, so count
		// is rebuilt from the returned size.
		this.count = 5 + cipher.update( this.buf, 5, len );
	}

	final int remainingCapacity()
	{
		// Payload room left under the 16384-byte limit; for example, a count of 1005 leaves 15384.
		return 16384 - ( this.count - 5 );
	}

	final byte getContentType()
	{
		return this.contentType;
	}

	void flushRecord( OutputStream os ) throws IOException
	{
		// With nothing buffered, nothing is written and firstHello stays set.
		if ( this.count == 5 )
		{
			return;
		}

		int dataLen = this.count - 5;
		
		if ( dataLen < 0 )
		{
			throw new SSLException( decodeString( "" ) + dataLen );
		}

		if ( RecordOutput.debug != null && ( DebugLogger.isEnabled( decodeString( "" ) ) || DebugLogger.isEnabled( decodeString( "" ) ) ) )
		{
			// Within the outer check, the line prints when the first option is on or the record's
			// content type is 20.
			if ( RecordOutput.debug != null && DebugLogger.isEnabled( decodeString( "" ) ) || this.getContentType() == 20 )
			{							
				System.out.println( Thread.currentThread().getName() + decodeString( "" ) + this.version + " " + RecordInputStream.contentTypeName( this.getContentType() ) + decodeString( "" ) + dataLen );
			}
		}

		if ( this.firstHello && isClientHello() )
		{						
			// The handshake body after the 5-byte record header and 4-byte message header is
			// copied out, because convertV2Hello overwrites buf from index 0.
			byte[] clientHelloArray = new byte[ dataLen - 4 ];
			System.arraycopy( this.buf, 9, clientHelloArray, 0, clientHelloArray.length );

			this.convertV2Hello( clientHelloArray );
			// The hash is cleared and then refilled from index 2 onward, so it covers the
			// rewritten message without its two-byte header.
			this.handshakeHash.reset();
			this.flushedCount = 2;
			this.flushBuffer();

			if ( RecordOutput.debug != null && DebugLogger.isEnabled( decodeString( "" ) ) )
			{	
				System.out.println( Thread.currentThread().getName() + decodeString( "" ) + decodeString( "" ) + ( this.count - 2 ));
			}
		}
		else
		{
			// Header layout: content type, the two version bytes, then the payload length
			// big-endian. For example, a length of 300 gives bytes 1 and 44.
			this.buf[ 0 ] = this.contentType;
			this.buf[ 1 ] = this.version.majorVersion;
			this.buf[ 2 ] = this.version.minorVersion;
			this.buf[ 3 ] = ( byte ) ( dataLen >> 8 );
			this.buf[ 4 ] = ( byte ) dataLen;
		}

		// Cleared after any framed record, rewritten or not.
		this.firstHello = false;

		os.write( this.buf, 0, this.count );
		// After the header and payload are written, the buffer returns to the empty five-byte
		// state.
		this.reset();
	}

	int fillBuffers( ByteBuffer[] nbuf, boolean writeNow ) throws IOException
	{
		int nbRemaining = 0;
		int bufferRemain = 0;
		int bufferPosition = 0;

		if ( this.count == 5 )
		{
			return 0;
		}

		int payloadLen = this.count - 5;
		int nbCnt;
		
		if ( payloadLen < 0 )
		{
			throw new SSLException( decodeString( "" ) + payloadLen );
		}

		if ( RecordOutput.debug != null && ( DebugLogger.isEnabled( decodeString( "" ) ) || DebugLogger.isEnabled( decodeString( "" ) ) ) )
		{
			if ( RecordOutput.debug != null && DebugLogger.isEnabled( decodeString( "" ) ) || this.getContentType() == 20 )
			{							
				System.out.println( Thread.currentThread().getName() + decodeString( "" ) + this.version + " " + RecordInputStream.contentTypeName( this.getContentType() ) + decodeString( "" ) + payloadLen );
			}
		}

		if ( this.firstHello && isClientHello() )
		{						
			byte[] clientHelloArray = new byte[ payloadLen - 4 ];
			System.arraycopy( this.buf, 9, clientHelloArray, 0, clientHelloArray.length );

			this.convertV2Hello( clientHelloArray );
			this.handshakeHash.reset();
			this.flushedCount = 2;
			this.flushBuffer();

			if ( RecordOutput.debug != null && DebugLogger.isEnabled( decodeString( "" ) ) )
			{	
				System.out.println( Thread.currentThread().getName() + decodeString( "" ) + decodeString( "" ) + ( this.count - 2 ));
			}
		}
		else
		{
			this.buf[ 0 ] = this.contentType;
			this.buf[ 1 ] = this.version.majorVersion;
			this.buf[ 2 ] = this.version.minorVersion;
			this.buf[ 3 ] = ( byte ) ( payloadLen >> 8 );
			this.buf[ 4 ] = ( byte ) payloadLen;
		}

		this.firstHello = false;

		// The buffers together must be able to hold the whole record
		for ( nbCnt = 0; nbCnt < nbuf.length; nbCnt++ )
		{
			nbRemaining = nbRemaining + nbuf[ nbCnt ].remaining();
		}

		// On a shortage the record is discarded by reset; firstHello has already been cleared and
		// the header already written.
		if ( nbRemaining < this.count )
		{
			this.reset();
			throw (IOException) new IOException().initCause( new BufferOverflowException () );
		}                                                          

		// totalLen counts down the bytes still to copy, while nbRemaining is reused as the read
		// offset into buf.
		int totalLen = this.count;
		int recordLen = this.count;

		nbRemaining = 0;
		nbCnt = 0;
		
		for ( ; nbCnt < nbuf.length; nbCnt++ )
		{						  
			if ( !writeNow )
			{
				// Without writeNow, each buffer is marked at its starting position so the caller
				// can rewind it; its position is left after the copied bytes.
				nbuf[ nbCnt ].mark();
			}
			
			bufferRemain = nbuf[ nbCnt ].remaining();
			bufferPosition = nbuf[ nbCnt ].position();
			
			// For example, a count of 300 with buffers of 200 and 500 remaining puts 200 bytes in
			// the first and the last 100, from offset 200, in the second.
			if ( totalLen > bufferRemain )
			{
				nbuf[ nbCnt ].put( this.buf, nbRemaining, bufferRemain );  
				nbRemaining = nbRemaining + bufferRemain;
				totalLen = totalLen - bufferRemain;
			}
			else if ( totalLen > 0 )
			{
				nbuf[ nbCnt ].put( this.buf, nbRemaining, totalLen ); 
				totalLen = 0;
			}

			if ( writeNow )
			{
				// With writeNow, the buffer is flipped so that it exposes only the bytes just
				// copied; a buffer that got no data becomes an empty window.
				nbuf[ nbCnt ].limit( nbuf[ nbCnt ].position() );  
				nbuf[ nbCnt ].position( bufferPosition ); 
				
				try
				{
					// This goes back to any mark the buffer already had; when there is none, the
					// InvalidMarkException is ignored.
					nbuf[ nbCnt ].reset();
				}
				catch ( InvalidMarkException nbe )
				{
					// ignore
				}
			}				
		}

		this.reset();
		// Captured before reset, the return value is the whole framed length including the header.
		return recordLen;
	}

	private boolean isClientHello()
	{
		// buf[5] is the handshake message type, which must be 1. buf[43], after 5 + 4 header
		// bytes, 2 version bytes and 32 further bytes, is a length byte that must be 0.
		return this.firstHello && this.helloVersion == ProtocolVersion.SSL2 && this.contentType == 22 && this.buf[ 5 ] == 1 && this.buf[ 43 ] == 0;
	}

	// Rewrites the buffered hello into the format with a two-byte record header
	private void convertV2Hello( byte[] record ) throws SSLException
	{
		int limit;

		// In record, the version is at 0 and 1, 32 bytes follow at 2 to 33, and a length byte sits
		// at 34. The data it counts is skipped, then the two-byte suite list length is halved into
		// a suite count; for example, 0x00 0x04 gives 2.
		int pos = 34;
		pos += 1 + record[ pos ];
		limit = ( ( ( record[ pos ] & 0xff ) << 8 ) + ( record[ pos + 1 ] & 0xff ) ) / 2;
		pos += 2;

		int extCount = 0;

		// Suites are written from index 11, after the two header bytes and the nine fixed bytes
		// filled in below.
		this.count = 11;
		for( int i = 0; i < limit; i++ )
		{
			extCount += this.writeCipherSuite( record[ pos++ ], record[ pos++ ] );
		}

		// The fixed fields are 1, the version, the suite list length in bytes, two zero bytes, and
		// then 32 as the length of the bytes copied next.
		this.buf[ 2 ] = 1;
		this.buf[ 3 ] = record[ 0 ];
		this.buf[ 4 ] = record[ 1 ];
		this.buf[ 5 ] = ( byte ) ( extCount >>> 8 );
		this.buf[ 6 ] = ( byte ) extCount;
		this.buf[ 7 ] = 0;
		this.buf[ 8 ] = 0;

		this.buf[ 9 ] = 0;
		this.buf[ 10 ]= 32;

		// Copy in the 32 bytes that follow the two version bytes
		//
		System.arraycopy( record, 2, this.buf, this.count, 32 );
		this.count += 32;

		// The length in the header leaves out the two header bytes
		//
		this.count -= 2;

		// The top bit 0x80 is set on the high length byte. For example, with extCount 9, count
		// becomes 11 + 9 + 32 = 52, the length is 50, and the header is 0x80 0x32.
		this.buf[ 0 ] = ( byte ) ( this.count >>> 8 );
		this.buf[ 0 ] |= 0x80;
		this.buf[ 1 ] = ( byte ) this.count;

		this.count += 2;
	}

	private int writeCipherSuite( byte b1, byte b2 )
	{
		// Each suite becomes three bytes: 0, b1, b2. When b2 is 0 to 10 and its extIds entry is
		// not -1, three more bytes follow. For example, b2 = 4 adds 0x01, 0x00, 0x80 and returns
		// 6.
		this.buf[ this.count++ ] = 0;
		this.buf[ this.count++ ] = b1;
		this.buf[ this.count++ ] = b2;

		if ( ( b2 & 0xff ) <= 10 && RecordOutput.extIds[ b2 ] != -1 )
		{
			this.buf[ this.count++ ] = (byte) RecordOutput.extIds[ b2 ];
			this.buf[ this.count++ ] = 0;
			this.buf[ this.count++ ] = (byte) RecordOutput.extSizes[ b2 ];
			return 6;
		}

		return 3;
	}

	boolean exceedsRecord( int recordSize, SslMac mac, CipherMode cipher )
	{
		// For example, 100 buffered bytes plus a 20-byte MAC is 120; if the cipher maps that to
		// 128, the record needs 133, and a recordSize below 133 reports true.
		int dataSize = this.count - 5 + mac.getMacSize();
		int prospectiveSize = 5 + cipher.getOutputSize( dataSize );

		return recordSize < prospectiveSize;
	}
	
	// Restores a string scrambled with a repeating five-value XOR
	static private String decodeString( String scrambled )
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
					key = 34;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 92;
					break;
			}

			string[ i ] ^= ( char ) key;
			i++;
		}
		
		return new String( string );
	}
}
