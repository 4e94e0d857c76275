/*
 * Extra check on the end certificate after a chain validates; one shared instance serves every
 * validator, since getInstance ignores its arguments.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/*
 * Checks the end entity certificate of a validated chain against the use
 * the validation serves. Only a TLS server check hands a parameter (the
 * key exchange name); a validation that hands none asks for no check.
 */
final
class
    ValidationListener
{
    private static final String OID_ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";

    private static final String OID_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    private static final ValidationListener INSTANCE = new ValidationListener();

    private ValidationListener()
    {
    }

    static
    ValidationListener
        getInstance(String algorithm, String type)
    {
        // the checks do not depend on the validator algorithm or type
        return INSTANCE;
    }

    /*
     * A server certificate limited by the extended key usage extension
     * (RFC 5280 4.2.1.12) must be allowed for TLS server authentication.
     */
    void
        check(X509Certificate cert, Object parameters)
            throws CertificateException
    {
        // Only the presence of parameters matters here; their content is never read.
        if (parameters == null)
        {
            return;
        }

        // Null means the certificate has no extended key usage extension, which allows any use; a
        // parse failure throws CertificateParsingException, a CertificateException, to the caller.
        List extendedKeyUsage = cert.getExtendedKeyUsage();
        if (extendedKeyUsage != null
            && !extendedKeyUsage.contains(OID_SERVER_AUTH)
            && !extendedKeyUsage.contains(OID_ANY_EXTENDED_KEY_USAGE))
        {
            // Example: a certificate whose extension lists only client authentication is refused.
            throw new CertificateException("certificate not allowed for TLS server authentication: "
                                           + cert.getSubjectX500Principal());
        }
    }
}
