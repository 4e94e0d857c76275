// Stand-in for the DSA private key of a PKCS#11 hardware token (a device that is not available here).
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11DSAPrivateKey extends PrivateKey {
}
