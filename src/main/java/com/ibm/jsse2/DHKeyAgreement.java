/*
 * Runs one side of a Diffie-Hellman exchange over a fixed group, either one of the built-in prime
 * and generator constants or values supplied by the caller. init must be called first: it builds
 * the parameter spec, generates a key pair through CryptoFactory, and keeps the private key, the
 * public value y, the spec and the random source in fields. computeSecret then uses those fields
 * to combine the peer's public value with the stored private key and returns the shared secret
 * bytes. getPublicValue returns null until init has run.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.DHKeyValidator;

final class DHKeyAgreement
{

    private static final DebugLogger debug = DebugLogger.getInstance(decrypt(""));
    /**
     * Group modulus and generator, fixed at construction and reused both for key generation and
     * for building the peer's key spec in computeSecret.
     */
    private BigInteger prime;
    private BigInteger generator;
    private BigInteger publicValue;
    private PrivateKey privateKey;
    private DHParameterSpec paramSpec;
    private SecureRandom random;
    static final BigInteger PRIME_1 = new BigInteger(decrypt(""), 16);
    static final BigInteger GENERATOR_1 = new BigInteger(decrypt(""), 16);
    static final BigInteger PRIME_2 = new BigInteger(decrypt(""), 16);
    static final BigInteger GENERATOR_2 = new BigInteger(decrypt(""), 16);
    static final BigInteger PRIME_3 = new BigInteger(decrypt(""), 16);
    static final BigInteger GENERATOR_3 = new BigInteger(decrypt(""), 16);
    static final BigInteger PRIME_512 = new BigInteger(decrypt(""), 16);
    static final BigInteger GENERATOR_512 = new BigInteger(decrypt(""), 16);
    static final BigInteger PRIME_4 = new BigInteger(decrypt(""), 16);

    /**
     * A true flag selects the PRIME_512 and GENERATOR_512 pair, and false selects PRIME_1 and
     * GENERATOR_1.
     */
    DHKeyAgreement(boolean flag)
    {
        if(flag)
        {
            prime = PRIME_512;
            generator = GENERATOR_512;
        } else
        {
            prime = PRIME_1;
            generator = GENERATOR_1;
        }
    }

    DHKeyAgreement(BigInteger prime, BigInteger generator)
    {
        this.prime = prime;
        this.generator = generator;
    }

    BigInteger getPrime()
    {
        return prime;
    }

    BigInteger getGenerator()
    {
        return generator;
    }

    void init(SecureRandom random, int keyLength)
    {
        this.random = random;
        KeyPairGenerator dhgen = null;
        int lValue = 0;
        // The third DHParameterSpec argument is the private value length in bits. It is 512 only
        // when keyLength is exactly 512 and otherwise the prime's full bit length, so keyLength
        // 2048 with a 1024-bit prime gives 1024.
        if(keyLength != 512)
            lValue = prime.bitLength();
        else
            lValue = keyLength;
        paramSpec = new DHParameterSpec(prime, generator, lValue);
        try
        {
            dhgen = CryptoFactory.getKeyPairGenerator(decrypt(""));
            dhgen.initialize(paramSpec, random);
        }
        catch(Exception e)
        {
            // Lookup and parameter failures surface as unchecked exceptions, so init declares no
            // checked exception.
            throw new RuntimeException(decrypt("") + e.toString());
        }
        KeyPair keypair = dhgen.generateKeyPair();
        publicValue = ((DHPublicKey)keypair.getPublic()).getY();
        privateKey = (DHPrivateKey)keypair.getPrivate();
    }

    BigInteger getPublicValue()
    {
        return publicValue;
    }

    /**
     * Needs init to have run, because privateKey, paramSpec and random are used here. The peer's y
     * is paired with this instance's own prime and generator, so the peer must be using the same
     * group.
     */
    byte[] computeSecret(BigInteger peersPublicValue, boolean lenient)
        throws IOException
    {
        DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(peersPublicValue, prime, generator);
        // Unless lenient, DHKeyValidator checks the peer value first, and a rejection becomes an
        // SSLHandshakeException carrying the validator's message, which fails the handshake
        // through the declared IOException.
        if(!lenient)
            try
            {
                DHKeyValidator.validate(publicKeySpec);
            }
            catch(InvalidKeyException e)
            {
                throw new SSLHandshakeException(e.getMessage());
            }
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance(decrypt(""), ConfigFlags.getProviderName());
            DHPublicKey dhPublicKey = (DHPublicKey)keyFactory.generatePublic(publicKeySpec);
            KeyAgreement keyAgreement = KeyAgreement.getInstance(decrypt(""), ConfigFlags.getProviderName());
            keyAgreement.init(privateKey, paramSpec, random);
            // Passing true marks this as the last phase, so generateSecret can be called directly
            // afterwards.
            keyAgreement.doPhase(dhPublicKey, true);
            return keyAgreement.generateSecret();
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(decrypt("") + e);
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(decrypt("") + ConfigFlags.getProviderName() + " " + e);
        }
        catch(InvalidKeyException e)
        {
            throw new RuntimeException(decrypt("") + e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(decrypt("") + paramSpec + " " + e);
        }
        catch(InvalidKeySpecException e)
        {
            throw new RuntimeException(decrypt("") + e);
        }
        catch(IllegalStateException e)
        {
            throw new RuntimeException(decrypt("") + e);
        }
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
                carr[i] ^= 4;
                break;

            case 1:
                carr[i] ^= 21;
                break;

            case 2:
                carr[i] ^= 50;
                break;

            case 3:
                carr[i] ^= 40;
                break;

            default:
                carr[i] ^= 108;
                break;
            }
            i++;
        }

        return new String(carr);
    }
}
