/*
 * The constructor makes the only choice, scanning the array in order, and keeps nothing but that
 * one entry. Every alias lookup, certificate chain and private key request, for client and server
 * alike, is then passed through to it with the same arguments.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager that hands every call to the first X509KeyManager it was given,
 * answering null when there is none.
 */
class DelegatingKeyManager implements X509KeyManager
{
	/**
	 * Null when the array is null or empty or holds no X509KeyManager. No method in this class
	 * changes it after construction.
	 */
	X509KeyManager delegate;

	DelegatingKeyManager( KeyManager[] keyManagers )
	{
		X509KeyManager x509km = null;

		// The null test in the loop condition turns a null array into "no delegate" rather than an
		// exception. The break keeps the first match, so any later X509KeyManager entries are
		// ignored.
		for ( int i = 0; keyManagers != null && i < keyManagers.length; i++ )
		{
			if ( keyManagers[ i ] instanceof X509KeyManager )
			{
				x509km = (X509KeyManager) keyManagers[ i ];
				break;
			}
		}

		this.delegate = x509km;
	}

	public String[] getClientAliases( String keyType, Principal[] issuers )
	{
		if ( this.delegate != null )
		{
			return delegate.getClientAliases( keyType, issuers );
		}

		return null;
	}

	public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket )
	{
		if ( this.delegate != null )
		{
			return delegate.chooseClientAlias( keyType, issuers, socket );
		}

		return null;
	}

	public String[] getServerAliases( String keyType, Principal[] issuers )
	{
		if ( this.delegate != null )
		{
			return delegate.getServerAliases( keyType, issuers );
		}

		return null;
	}

	public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket )
	{
		if ( this.delegate != null )
		{
			return delegate.chooseServerAlias( keyType, issuers, socket );
		}

		return null;
	}

	public X509Certificate[] getCertificateChain( String alias )
	{
		if ( this.delegate != null )
		{
			return delegate.getCertificateChain( alias );
		}

		return null;
	}

	public PrivateKey getPrivateKey( String alias )
	{
		if ( this.delegate != null )
		{
			return delegate.getPrivateKey( alias );
		}

		return null;
	}
}
