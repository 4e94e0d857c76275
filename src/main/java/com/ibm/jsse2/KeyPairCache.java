/*
 * Reuses generated key pairs of 512 or 1024 bits across calls instead of generating a new one each
 * time. getKeyPair picks one of two slots in cache and takes the stored pair through
 * CachedKeyPair. Only when that entry is empty, used up or expired does it generate a new pair
 * with CryptoFactory, store a fresh entry in the slot and take from it. Each entry counts its own
 * uses and carries its own expiry time.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class KeyPairCache
{

    private static final int INDEX_512 = 0;
    private static final int INDEX_1024 = 1;

    KeyPairCache()
    {
    }

    KeyPair getKeyPair(boolean is512, SecureRandom random)
    {
        int bitCount;
        int index;
        // Slot 0 holds the 512-bit pair and slot 1 holds the 1024-bit pair.
        if(!is512)
        {
            bitCount = 1024;
            index = INDEX_1024;
        } else
        {
            bitCount = 512;
            index = INDEX_512;
        }
        CachedKeyPair cached = cache[index];
        KeyPair result;
        synchronized(cached)
        {
            result = CachedKeyPair.takeKeyPair(cached);
            if(result == null)
            {
                try
                {
                    KeyPairGenerator generator = CryptoFactory.getKeyPairGenerator(decrypt(""));
                    // When the generator's provider has one particular name, it is initialised
                    // with a PKCS11RSAKeyPairParameterSpec. If that fails, a second spec with
                    // three named values and different flags is tried, and a failure there reaches
                    // the outer catch.
                    if(generator.getProvider().getName().equals(decrypt("")))
                    {
                        PKCS11RSAKeyPairParameterSpec spec = new PKCS11RSAKeyPairParameterSpec(bitCount, null, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null);
                        try
                        {
                            generator.initialize(spec, random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        }
                        catch(Exception e1)
                        {
                            spec = new PKCS11RSAKeyPairParameterSpec(bitCount, decrypt(""), decrypt(""), decrypt(""), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), null);
                            generator.initialize(spec, random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        }
                    } else
                    {
                        try
                        {
                            // Other providers are initialised with just the bit count and the
                            // random source.
                            generator.initialize(bitCount, random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        }
                        catch(Exception e1) { }
                    }
                    // Taking from the new entry counts as its first use.
                    result = CachedKeyPair.takeKeyPair(cached);
                    cache[index] = cached;
                }
                catch(Exception e2)
                {
                    // Generation failures become an unchecked exception.
                    throw new RuntimeException(decrypt("") + e2);
                }
            }
        }
        return result;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decrypt(String s)
    {
        char carr[] = s.toCharArray();
        int carr_len = carr.length;
        int i = 0;
        while(i < carr_len)
        {
            switch(i % 5)
            {
            case 0:
                carr[i] ^= 96;
                break;

            case 1:
                carr[i] ^= 112;
                break;

            case 2:
                carr[i] ^= 91;
                break;

            case 3:
                carr[i] ^= 81;
                break;

            default:
                carr[i] ^= 46;
                break;
            }
            i++;
        }

        return new String(carr);
    }

    // A key pair that may be handed out MAX_USES times within MAX_AGE_MS of its creation.
    private static class CachedKeyPair
    {

        private static final int MAX_USES = 200;
        private static final long MAX_AGE_MS = 3600000L;
        private KeyPair keyPair;
        private int uses;
        private long expiry;

        /**
         * An entry is usable only while it holds a pair, has been taken fewer than 200 times, and
         * the clock is still before its expiry, one hour after creation.
         */
        private boolean isValid()
        {
            return keyPair != null && uses < MAX_USES && System.currentTimeMillis() < expiry;
        }

        private KeyPair take()
        {
            // An unusable entry drops its pair, so every later take on it also returns null.
            if(!isValid())
            {
                keyPair = null;
                return null;
            } else
            {
                uses++;
                return keyPair;
            }
        }

        static KeyPair takeKeyPair(CachedKeyPair b1)
        {
            return b1.take();
        }

        private CachedKeyPair(KeyPair keyPair)
        {
            this.keyPair = keyPair;
            expiry = System.currentTimeMillis() + MAX_AGE_MS;
        }
    }


    /**
     * Both slots start with a null pair, so the first request for each size always generates a new
     * pair.
     */
    private final CachedKeyPair cache[] = {new CachedKeyPair(null), new CachedKeyPair(null)};

}
