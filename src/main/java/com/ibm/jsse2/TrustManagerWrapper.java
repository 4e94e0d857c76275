/*
 * Wraps a TrustManager array as one X509TrustManager: the constructor picks the delegate once, and
 * each check passes its arguments and any failure through unchanged.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that hands every call to the first X509TrustManager it was given,
 * trusting nothing when there is none.
 */
class TrustManagerWrapper implements X509TrustManager
{
	X509TrustManager delegate;

	TrustManagerWrapper( TrustManager[] trustManagers )
	{
		X509TrustManager x509tm = null;

		// A null array, or one with no X509TrustManager, leaves delegate null; null entries fail
		// instanceof and are skipped. Example: {other, a, b}, where a and b are both X.509
		// managers, picks a.
		for ( int i = 0; trustManagers != null && i < trustManagers.length; i++ )
		{
			if ( trustManagers[ i ] instanceof X509TrustManager )
			{
				x509tm = (X509TrustManager) trustManagers[ i ];
				break;
			}
		}

		this.delegate = x509tm;
	}

	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
	{
		if ( this.delegate != null )
		{
			delegate.checkClientTrusted( chain, authType );
			return;
		}

		throw new CertificateException( "no X509TrustManager" );
	}

	public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
	{
		if ( this.delegate != null )
		{
			delegate.checkServerTrusted( chain, authType );
			return;
		}

		throw new CertificateException( "no X509TrustManager" );
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		if ( this.delegate != null )
		{
			return delegate.getAcceptedIssuers();
		}

		// With no delegate this returns an empty array rather than null.
		return new X509Certificate[ 0 ];
	}
}
