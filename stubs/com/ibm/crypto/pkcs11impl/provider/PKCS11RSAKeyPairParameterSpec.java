// Stand-in for the key-generation parameters of an RSA key pair made on a PKCS#11 hardware token (not available here).
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    // the key size, three names and five attribute flags as KeyPairCache passes them
    public PKCS11RSAKeyPairParameterSpec(int keySize, String name1, String name2, String name3,
            Boolean flag1, Boolean flag2, Boolean flag3, Boolean flag4, Boolean flag5, Object extra) {
    }
}
