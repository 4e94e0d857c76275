/*
 * Chooses the provider for each cipher, signature, message digest, key pair generator and random
 * source the library asks for, picking between the provider returned by
 * ConfigFlags.getDefaultProvider() and named alternatives. Cipher, key pair generator and random
 * lookups check a cache or shared instance first, then the default-only flag, then
 * preferNativeProvider, which is computed once from the OS and vendor system properties. They use
 * a named provider only if Security reports it installed, and drop to the default provider when it
 * is missing or fails. Key-based cipher and signature lookups pick the provider from the private
 * key's concrete type instead. Keys that need a non-default provider are refused while the
 * default-only flag is set.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static, so the two caches and the shared random source are held by the class
 * itself and shared by every caller in the JVM.
 */
final class CryptoFactory {

    /**
     * Only checked for null before output; the messages go to System.out and are gated separately
     * by the static DebugLogger.isEnabled check.
     */
    private static final DebugLogger logger = DebugLogger.getInstance(decodeString(""));
    /**
     * Null until getSecureRandom or one of its helpers succeeds; after that the same instance is
     * handed to every later caller.
     */
    private static SecureRandom secureRandom = null;
    /**
     * Maps a cipher transformation to the name of the provider that served it; entries are written
     * only after a successful lookup, so a hit names a provider that has already produced this
     * transformation.
     */
    private static Map cipherCache = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a key pair algorithm to the Provider object itself rather than its name;
     * KeyPairGenerator.getInstance accepts either form.
     */
    private static Map keyPairGeneratorCache = Collections.synchronizedMap(new HashMap());
    /**
     * Read once when the class loads, like vendorName below.
     */
    static final String osName = System.getProperties().getProperty(decodeString(""));
    static final String vendorName = System.getProperties().getProperty(decodeString(""));
    /**
     * True only when the vendor property is non-null and equals one of three names, and the OS
     * property equals one of two; a matching vendor on a non-matching OS gives false. The value is
     * fixed for the life of the class.
     */
    static final boolean preferNativeProvider = vendorName != null && ((vendorName.equals(decodeString("")) || vendorName.equals(decodeString("")) || vendorName.equals(decodeString(""))) && (osName.equals(decodeString("")) || osName.equals(decodeString(""))));
    static final String RSAKEYSTORE = "";
    static final String RSAPRIVATEKEY = "";
    static final String RSAIMPL = "";
    static final String DSAKEYSTORE = "";
    static final String DSAIMPL = "";
    static final String JAVARSA = "";
    static final String JAVARSA1_4 = "";
    static final String JAVADSA = "";
    static final String RSAPUBLICKEY = "";
    static final String DSAPUBLICKEY = "";
    static final String DSAPRIVATEKEY = "";
    static final String JAVADSA1_4 = "";

    /**
     * Private, so the class is used only through its static factory methods.
     */
    private CryptoFactory() {
    }

    /**
     * Returns a new Cipher that the caller must still init. Lookup order is the cache, then the
     * default-only flag, then the provider preference.
     */
    static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException {
        String cipherProvider = null;
        Cipher cipherImpl = null;

        //--------------------------------------------------------------------
        // First, check the cipherCache for the provider that already served
        // this transformation.
        //--------------------------------------------------------------------
        if (cipherCache.containsKey(algorithm)) {
            // A cached provider is used without re-selection; if it now fails, the call throws
            // instead of trying other providers, and the cache entry is left in place.
            try {
                cipherProvider = (String) cipherCache.get(algorithm);
                cipherImpl = Cipher.getInstance(algorithm, cipherProvider);
                if (logger != null && DebugLogger.isEnabled(decodeString("")))
                    System.out.println(decodeString("") + algorithm + decodeString("") + cipherImpl.getProvider().getName());
                return cipherImpl;
            } catch (Exception e) {
                // This message is printed whether or not debugging is on, before the exception is
                // thrown.
                String errorStr = decodeString("") + algorithm + decodeString("");
                System.out.println(errorStr);
                throw new NoSuchAlgorithmException(errorStr);
            }
        }

        //--------------------------------------------------------------------
        // Check ConfigFlags immediately
        //--------------------------------------------------------------------
        if (ConfigFlags.isDefaultProviderOnly()) {
            // With the default-only flag set, no other provider is consulted; getCipherFallback
            // also records the default provider in the cache.
            cipherImpl = getCipherFallback(algorithm);
            return cipherImpl;
        }

        //--------------------------------------------------------------------
        // Try the preferred provider first, then fall back to the default
        // provider if the preferred one is not installed.
        //--------------------------------------------------------------------
        if (preferNativeProvider) {
            // Each branch first checks that its named provider is installed; if Security does not
            // know it, the default provider is used directly.
            if (Security.getProvider(decodeString("")) == null) {
                cipherImpl = getCipherFallback(algorithm);
                return cipherImpl;
            }

            // getCipherWithProvider falls back to the default provider itself on any failure, so
            // this call throws only when the default provider also fails.
            cipherImpl = getCipherWithProvider(algorithm, decodeString(""));
            return cipherImpl;
        }

        else {
            if (Security.getProvider(decodeString("")) == null) {
                cipherImpl = getCipherFallback(algorithm);
                return cipherImpl;
            }

            cipherImpl = getCipherWithProvider(algorithm, decodeString(""));
            return cipherImpl;
        }
    }


    /**
     * Last step of every algorithm-based cipher path: records the default provider's name on
     * success and turns any failure into NoSuchAlgorithmException, dropping the original cause.
     */
    private static Cipher getCipherFallback(String algorithm)
        throws NoSuchAlgorithmException {
        Cipher cipherImpl = null;

        // use the default provider
        try {
            cipherImpl = Cipher.getInstance(algorithm, ConfigFlags.getDefaultProvider());
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider());
            // Written only after getInstance succeeded, so a transformation the default provider
            // cannot serve never enters the cache.
            cipherCache.put(algorithm, ConfigFlags.getDefaultProvider());
            return cipherImpl;

        } catch (Exception e1) {
            String errorStr = decodeString("") + algorithm + decodeString("");
            throw new NoSuchAlgorithmException(errorStr);
        }
    }

    /**
     * Tries the named provider and caches it only if getInstance succeeds and, for two
     * transformations, a trial encryption also succeeds. If getCipherFallback throws from the
     * inner handler, the outer handler catches that and calls getCipherFallback a second time
     * before the exception propagates.
     */
    private static Cipher getCipherWithProvider(String algorithm, String provider)
        throws NoSuchAlgorithmException {
        Cipher cipherImpl = null;
        try {
            cipherImpl = Cipher.getInstance(algorithm, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);

            //----------------------------------------------------------------
            // For these transformations, check that the provider can really
            // encrypt with them; otherwise use the default provider.
            //----------------------------------------------------------------
            if (algorithm.equals(decodeString("")) || algorithm.equals(decodeString(""))) {
                try {
                    SecretKeySpec keySpec = null;
                    IvParameterSpec pspec = null;
                    // Fetches the shared random source, creating it on first use; a failure here
                    // counts as the provider failing the trial, like any other exception in this
                    // block.
                    SecureRandom random = getSecureRandom(decodeString(""));

                    // A fixed 8-byte IV, used only for this trial encryption.
                    byte iv[] = {0, 1, 2, 3, 4, 5, 6, 7};
                    pspec = new IvParameterSpec(iv);

                    // fixed test keys, only used for this check
                    if (algorithm.equals(decodeString(""))) {
                        // An 8-byte key for the first of the two transformations.
                        byte keyBytes[] = {0, 1, 2, 3, 4, 5, 6, 7};
                        keySpec = new SecretKeySpec(keyBytes, decodeString(""));
                    } else {
                        // 24 bytes, which is the 8-byte pattern repeated three times, for the
                        // second transformation.
                        byte keyBytes[] = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7,
                                           0, 1, 2, 3, 4, 5, 6, 7};
                        keySpec = new SecretKeySpec(keyBytes, decodeString(""));
                    }

                    // init followed by doFinal with no input runs the full encrypt path once. The
                    // returned cipher is left initialised with this test key, so callers must call
                    // init with their own key and parameters.
                    cipherImpl.init(Cipher.ENCRYPT_MODE, keySpec, pspec, random);
                    cipherImpl.doFinal();
                } catch (Exception e) {
                    if (logger != null && DebugLogger.isEnabled(decodeString("")))
                        System.out.println(decodeString("") + algorithm + decodeString("") + provider);
                    // Any exception from the trial switches to the default provider, and the named
                    // provider is not cached for this transformation.
                    return getCipherFallback(algorithm);
                }
            }

            // Reached when getInstance succeeded and either no trial applied or the trial passed.
            cipherCache.put(algorithm, provider);
            return cipherImpl;
        } catch (Exception e) {
            cipherImpl = getCipherFallback(algorithm);
            return cipherImpl;
        }
    }

    /**
     * Chooses the provider from the private key rather than from preferNativeProvider alone, and
     * never reads or writes cipherCache.
     */
    static Cipher getCipher(String transformation, PrivateKey privKey)
        throws NoSuchAlgorithmException {
        String provider = null;
        Cipher cipherImpl = null;
        String errorStr = null;

        // The key's algorithm name splits keys into one named family and all others; within each
        // side, concrete key types are tested in order, with the PKCS11 class first.
        String algo = privKey.getAlgorithm();
        try {
            if (algo.equalsIgnoreCase(decodeString(""))) {
                //------------------------------------------------------------
                // A key of the native provider cannot be used while only the
                // default provider is allowed.
                //------------------------------------------------------------
                if (privKey instanceof PKCS11RSAPrivateKey) {
                    // A key of this PKCS11 class gets the provider named here; when only the
                    // default provider is allowed, the call fails instead.
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else if (privKey instanceof RSAPrivateKey) {
                    if (preferNativeProvider) {
                        // Under the native preference, one key class is matched by its exact class
                        // name, not by subclass, and is routed to its own provider; every other
                        // RSAPrivateKey uses the default provider.
                        if (privKey.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (ConfigFlags.isDefaultProviderOnly()) {
                                errorStr = decodeString("");
                                throw new NoSuchAlgorithmException(errorStr);
                            }
                        } else {
                            provider = ConfigFlags.getDefaultProvider();
                        }
                    } else {
                        provider = ConfigFlags.getDefaultProvider();
                    }
                } else {
                    // A key in this family that is neither type is refused; its toString goes into
                    // the message, but the outer catch replaces that message before it reaches the
                    // caller.
                    errorStr = decodeString("") + privKey;
                    throw new NoSuchAlgorithmException(errorStr);
                }
            } else {
                // Tested before DSAPrivateKey, so a key that matches both types takes this branch.
                if (privKey instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else if (privKey instanceof DSAPrivateKey) {
                    provider = ConfigFlags.getDefaultProvider();
                } else if (privKey.getClass().getName().equals(decodeString(""))) {
                    // A key class that is not a DSAPrivateKey but has this exact name is still
                    // accepted, and uses its own provider.
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else {
                    errorStr = decodeString("") + privKey;
                    throw new NoSuchAlgorithmException(errorStr);
                }
            }

            // Each branch above either assigns provider or throws, so provider has been chosen by
            // the time this line runs.
            cipherImpl = Cipher.getInstance(transformation, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algo + decodeString("") + provider);
        } catch (Exception e1) {
            // Every failure ends here, including the refusals above. The thrown exception carries
            // no cause, and the original message is printed only when debugging is on.
            errorStr = decodeString("") + transformation + decodeString("");
            if (logger != null && DebugLogger.isEnabled(decodeString(""))) {
                if (e1.getMessage() != null)
                    System.out.println(e1.getMessage());
                System.out.println(errorStr);
            }
            throw new NoSuchAlgorithmException(errorStr);
        }

        return cipherImpl;
    }

    /**
     * No cache and no fallback: a failure throws at once, with a message naming the default
     * provider.
     */
    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        Signature signatureImpl = null;

        // Signatures always come from the default provider.
        try {
            signatureImpl = Signature.getInstance(algorithm, ConfigFlags.getDefaultProvider());
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider());
            return signatureImpl;

        } catch (Exception e1) {
            String errorStr = decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider();
            throw new NoSuchAlgorithmException(errorStr);
        }
    }

    /**
     * Uses the same key-based provider selection as getCipher(String, PrivateKey), applied to
     * Signature.getInstance. The two copies must be changed together to keep ciphers and
     * signatures on the same provider for a given key.
     */
    static Signature getSignature(PrivateKey privKey, String sigAlgorithm)
        throws NoSuchAlgorithmException {
        String provider = null;
        Signature signatureImpl = null;
        String errorStr = null;

        String algo = privKey.getAlgorithm();
        try {
            if (algo.equalsIgnoreCase(decodeString(""))) {
                //------------------------------------------------------------
                // A key of the native provider cannot be used while only the
                // default provider is allowed.
                //------------------------------------------------------------
                if (privKey instanceof PKCS11RSAPrivateKey) {
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else if (privKey instanceof RSAPrivateKey) {
                    if (preferNativeProvider) {
                        if (privKey.getClass().getName().equals(decodeString(""))) {
                            provider = decodeString("");
                            if (ConfigFlags.isDefaultProviderOnly()) {
                                errorStr = decodeString("");
                                throw new NoSuchAlgorithmException(errorStr);
                            }
                        } else {
                            provider = ConfigFlags.getDefaultProvider();
                        }
                    } else {
                        provider = ConfigFlags.getDefaultProvider();
                    }
                } else {
                    errorStr = decodeString("") + privKey;
                    throw new NoSuchAlgorithmException(errorStr);
                }
            } else {
                if (privKey instanceof PKCS11DSAPrivateKey) {
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else if (privKey instanceof DSAPrivateKey) {
                    provider = ConfigFlags.getDefaultProvider();
                } else if (privKey.getClass().getName().equals(decodeString(""))) {
                    provider = decodeString("");
                    if (ConfigFlags.isDefaultProviderOnly()) {
                        errorStr = decodeString("");
                        throw new NoSuchAlgorithmException(errorStr);
                    }
                } else {
                    errorStr = decodeString("") + privKey;
                    throw new NoSuchAlgorithmException(errorStr);
                }
            }

            signatureImpl = Signature.getInstance(sigAlgorithm, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + sigAlgorithm + decodeString("") + provider);
        } catch (Exception e1) {
            // The message names the default provider even when another provider was selected
            // above.
            errorStr = decodeString("") + sigAlgorithm + decodeString("") + ConfigFlags.getDefaultProvider();
            if (logger != null && DebugLogger.isEnabled(decodeString(""))) {
                if (e1.getMessage() != null)
                    System.out.println(e1.getMessage());
                System.out.println(errorStr);
            }
            throw new NoSuchAlgorithmException(errorStr);
        }

        return signatureImpl;
    }

    /**
     * Always uses the default provider, ignoring preferNativeProvider and the installed-provider
     * check.
     */
    static MessageDigest getDefaultMessageDigest() {
        return createMessageDigest(decodeString(""), ConfigFlags.getDefaultProvider());
    }

    /**
     * Here the installed check comes before the default-only flag, the reverse of the cipher path;
     * both checks lead only to the default provider, so the result is the same.
     */
    static MessageDigest getMessageDigest() {
        MessageDigest messageDigestImpl = null;

        if (preferNativeProvider) {
            if (Security.getProvider(decodeString("")) == null) {
                messageDigestImpl = createMessageDigest(decodeString(""), ConfigFlags.getDefaultProvider());
                return messageDigestImpl;
            }

            if (ConfigFlags.isDefaultProviderOnly()) {
                messageDigestImpl = createMessageDigest(decodeString(""), ConfigFlags.getDefaultProvider());
                return messageDigestImpl;
            }
            // Reached only when the preference is on, the named provider is installed and
            // default-only is off.
            messageDigestImpl = createMessageDigest(decodeString(""), decodeString(""));

        } else {
            // Without the native preference, the default provider is used, and no second named
            // provider is tried as it is in getCipher.
            messageDigestImpl = createMessageDigest(decodeString(""), ConfigFlags.getDefaultProvider());
        }
        return messageDigestImpl;
    }

    // a fresh MD5 digest of the default provider
    static MessageDigest getMd5Digest() {
        return createMessageDigest("MD5", ConfigFlags.getDefaultProvider());
    }

    // a fresh SHA-1 digest of the default provider
    static MessageDigest getSha1Digest() {
        return createMessageDigest("SHA-1", ConfigFlags.getDefaultProvider());
    }

    // a fresh digest for the peer's certificate kept across renegotiations; it never leaves
    // this side, so SHA-1 (the stronger of the two digests the library uses) serves both sides
    static MessageDigest getPeerCertDigest() {
        return getSha1Digest();
    }

    /**
     * Returns a new instance on every call and caches nothing. Because the checked lookup failures
     * are converted below, a normal return always carries a non-null digest.
     */
    private static MessageDigest createMessageDigest(String algorithm, String provider) {
        MessageDigest messageDigestImpl = null;
        // failures are rethrown as unchecked exceptions
        try {
            messageDigestImpl = MessageDigest.getInstance(algorithm, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
        } catch (NoSuchAlgorithmException nsae) {
            String errorStr = decodeString("") + algorithm + decodeString("") + provider;
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(errorStr);

            // The original exception is attached as the cause, so the provider's reason is kept,
            // unlike in the cipher and signature paths.
            throw new RuntimeException(decodeString("") + algorithm + decodeString("")
                , nsae);
        } catch (NoSuchProviderException nspe) {
            String errorStr = decodeString("") + provider;
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(errorStr);

            throw new RuntimeException(decodeString("") + provider
                , nspe);
        }
        return messageDigestImpl;
    }

    /**
     * Follows the same order as getCipher: the cache, then the default-only flag, then the
     * provider preference.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator keyGenImpl = null;

        //--------------------------------------------------------------------
        // First, check the keyPairGeneratorCache.
        //--------------------------------------------------------------------
        if (keyPairGeneratorCache.containsKey(algorithm)) {
            // A cached Provider object is reused directly; a NoSuchAlgorithmException from this
            // call propagates unchanged, with no fallback.
            keyGenImpl = KeyPairGenerator.getInstance(algorithm, (Provider) keyPairGeneratorCache.get(algorithm));
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + keyGenImpl.getProvider().getName());
            return keyGenImpl;
        }

        //--------------------------------------------------------------------
        // Check ConfigFlags Immediately
        //--------------------------------------------------------------------
        if (ConfigFlags.isDefaultProviderOnly()) {
            keyGenImpl = getKeyPairGeneratorFallback(algorithm);
            return keyGenImpl;
        }

        //--------------------------------------------------------------------
        // Try the preferred provider first, then fall back to the default
        // provider if the preferred one is not installed.
        //--------------------------------------------------------------------
        if (preferNativeProvider) {
            if (Security.getProvider(decodeString("")) == null) {
                keyGenImpl = getKeyPairGeneratorFallback(algorithm);
                return keyGenImpl;
            }

            keyGenImpl = getKeyPairGeneratorWithProvider(algorithm, decodeString(""));
            return keyGenImpl;
        }

        else {
            if (Security.getProvider(decodeString("")) == null) {
                keyGenImpl = getKeyPairGeneratorFallback(algorithm);
                return keyGenImpl;
            }

            keyGenImpl = getKeyPairGeneratorWithProvider(algorithm, decodeString(""));
            return keyGenImpl;
        }
    }

    private static KeyPairGenerator getKeyPairGeneratorFallback(String algorithm)
        throws NoSuchAlgorithmException {
        KeyPairGenerator keyGenImpl = null;
        // use the default provider
        try {

            keyGenImpl = KeyPairGenerator.getInstance(algorithm, ConfigFlags.getDefaultProvider());
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider());
            // Stores the provider instance reported by the generator, so a later cache hit reuses
            // that same object.
            keyPairGeneratorCache.put(algorithm, keyGenImpl.getProvider());
            return keyGenImpl;

        } catch (Exception e2) {
            String errorStr = decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider();
            throw new NoSuchAlgorithmException(errorStr);
        }
    }

    private static KeyPairGenerator getKeyPairGeneratorWithProvider(String algorithm, String provider)
        throws NoSuchAlgorithmException {
        KeyPairGenerator keyGenImpl = null;
        try {
            keyGenImpl = KeyPairGenerator.getInstance(algorithm, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            // Caching here means the next call for this algorithm skips the flag and
            // installed-provider checks entirely.
            keyPairGeneratorCache.put(algorithm, keyGenImpl.getProvider());
            return keyGenImpl;
        } catch (Exception e1) {
            // Any failure of the named provider, including an unknown provider name, falls back to
            // the default provider.
            keyGenImpl = getKeyPairGeneratorFallback(algorithm);
            return keyGenImpl;
        }
    }

    /**
     * After the first success the algorithm argument is ignored, so the first caller's algorithm
     * decides which source every later caller gets. If every attempt fails, the field stays null
     * and the next call tries again.
     */
    static SecureRandom getSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        if (secureRandom != null) {
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + secureRandom.getProvider().getName());
            return secureRandom;
        }

        //--------------------------------------------------------------------
        // Check ConfigFlags Immediately
        //--------------------------------------------------------------------
        if (ConfigFlags.isDefaultProviderOnly()) {
            secureRandom = getSecureRandomFallback(algorithm);
            return secureRandom;
        }

        //--------------------------------------------------------------------
        // Try the preferred provider first, then fall back to the default
        // provider if the preferred one is not installed.
        //--------------------------------------------------------------------
        if (preferNativeProvider) {
            // As in getCipher, a named provider that is not installed sends the call straight to
            // the default provider.
            if (Security.getProvider(decodeString("")) == null) {
                secureRandom = getSecureRandomFallback(algorithm);
                return secureRandom;
            }

            secureRandom = getSecureRandomWithProvider(algorithm, decodeString(""));
            return secureRandom;
        }

        else {
            if (Security.getProvider(decodeString("")) == null) {
                secureRandom = getSecureRandomFallback(algorithm);
                return secureRandom;
            }

            secureRandom = getSecureRandomWithProvider(algorithm, decodeString(""));
            return secureRandom;
        }
    }

    private static SecureRandom getSecureRandomWithProvider(String algorithm, String provider)
        throws NoSuchAlgorithmException {
        try {
            // The helpers assign the shared field themselves, so the instance is kept even if a
            // caller ignores the return value.
            secureRandom = SecureRandom.getInstance(algorithm, provider);
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + provider);
            return secureRandom;

        } catch (Exception e1) {
            // An unknown algorithm and an unknown provider both lead to the default provider here.
            secureRandom = getSecureRandomFallback(algorithm);
            return secureRandom;
        }
    }

    private static SecureRandom getSecureRandomFallback(String algorithm)
        throws NoSuchAlgorithmException {
        // use the default provider
        try {
            secureRandom = SecureRandom.getInstance(algorithm, ConfigFlags.getDefaultProvider());
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider());
            return secureRandom;

        } catch (Exception e2) {
            String errorStr = decodeString("") + algorithm + decodeString("") + ConfigFlags.getDefaultProvider();
            if (logger != null && DebugLogger.isEnabled(decodeString("")))
                System.out.println(errorStr);
            // Unlike the cipher fallback, the message is printed when debugging is on before the
            // exception is thrown.
            throw new NoSuchAlgorithmException(errorStr);
        }
    }

	// XORs every character with a repeating five-value key.
	private static String decodeString(final String raw) {
		// toCharArray yields a new array, so the argument string itself is never changed.
		final char[] unpacked = raw.toCharArray();
		final int limit = unpacked.length;
		int a = 0;
		while (a < limit) {
			final char op;
			// The key value comes from the index mod 5; for example, index 7 gives 7 % 5 = 2 and
			// so uses 0x25, and index 10 starts the cycle again at 0x58.
			switch (a % 5) {
			case 0:
				op = 0x58;
				break;
			case 1:
				op = 0x27;
				break;
			case 2:
				op = 0x25;
				break;
			case 3:
				op = 0x77;
				break;
			default:
				op = 0x4c;
				break;
			}
			// XOR is its own inverse, so passing the result through this method again returns the
			// input. All five key values are below 0x100, so the high byte of each char is left
			// unchanged.
			unpacked[a] ^= op;
			a++;
		}
		return new String(unpacked);
	}

}
