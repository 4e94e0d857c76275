/*
 * Carries a validation failure as a CertificateException whose message is built from a reason
 * code, an optional certificate and an optional caller text. Reason codes index REASONS, so the
 * values of the constants and the order of the array must stay in step.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/*
 * A certificate chain failed validation; the reason says which check
 * refused it and the certificate, if given, which link.
 */
final
class
    ValidationException
        extends CertificateException
{
    private static final long serialVersionUID = 1L;

    static final int REASON_EXPIRED = 0;

    static final int REASON_NOT_YET_VALID = 1;

    static final int REASON_NAME_CHAINING = 2;

    static final int REASON_SIGNATURE = 3;

    static final int REASON_CA_EXTENSIONS = 4;

    static final int REASON_NO_TRUST_ANCHOR = 5;

    private static final String[] REASONS =
    {
        "certificate expired",
        "certificate not yet valid",
        "issuer does not match the subject of the next certificate",
        "signature check failed",
        "CA certificate constraints not met",
        "no trusted certificate found",
    };

    /**
     * A message given directly skips the reason table.
     */
    ValidationException(String msg)
    {
        super(msg);
    }

    ValidationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    ValidationException(int reason)
    {
        super(message(null, reason, null));
    }

    ValidationException(int reason, X509Certificate cert)
    {
        super(message(null, reason, cert));
    }

    ValidationException(int reason, X509Certificate cert, Throwable cause)
    {
        super(message(null, reason, cert), cause);
    }

    ValidationException(String msg, int reason, X509Certificate cert)
    {
        super(message(msg, reason, cert));
    }

    private
    static
    String
        message(String msg, int reason, X509Certificate cert)
    {
        // A code outside 0 to 5 throws ArrayIndexOutOfBoundsException while the message is being
        // built.
        String text = REASONS[reason];
        if (cert != null)
        {
            text = text + ": " + cert.getSubjectX500Principal();
        }
        if (msg == null || msg.length() == 0)
        {
            return text;
        }
        // Example: msg "path", reason 5 and a certificate for CN=a give "path (no trusted
        // certificate found: CN=a)"; a null or empty msg gives only the part in brackets.
        return msg + " (" + text + ")";
    }
}
