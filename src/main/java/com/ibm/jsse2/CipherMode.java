/*
 * Encrypts and decrypts TLS/SSL record data in place for a chosen bulk cipher. The static create
 * method turns a BulkCipher into either the shared null mode, which passes data through unchanged,
 * or a JceCipherMode that wraps a JCE Cipher initialized once with key, IV and direction. The
 * caller gets the padded length from getOutputSize, then calls update to encrypt or doFinal to
 * decrypt over the same buffer region. For block ciphers the JCE mode writes and checks the
 * padding itself, so the JCE cipher only ever sees whole blocks. The protocol version passed in
 * decides how strictly padding is checked on decryption.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstraction of a "mode" used for actually encrypting and decrypting data.
 */
abstract class CipherMode implements CipherConstants {

    /**
     * Protocol version this mode was built for; removePadding uses it to choose between the strict
     * padding check and the looser one.
     */
    final ProtocolVersion config;

    CipherMode(ProtocolVersion config) {
	this.config = config;
    }

    /**
     * Reports how many bytes a record of inputLen bytes takes after encryption, including any
     * padding, so the caller can size the buffer before update.
     */
    abstract int getOutputSize(int inputLen);

    /**
     * Encrypts len bytes at ofs in place and returns the new length. The implementations shown may
     * write padding past ofs+len first.
     */
    abstract int update(byte[] buf, int ofs, int len);

    /**
     * Decrypts len bytes at ofs in place and returns the length left once padding is removed.
     */
    abstract int doFinal(byte[] buf, int ofs, int len) throws BadPaddingException;

    /**
     * @param protocol Protocol in use.
     * @param cipher BulkCipher to be use.
     * @param key Key to be used.
     * @param iv IV to be used, if any.
     * @param isEncrypting boolean value which if 'true' means the CipherMode should be initialized for
     * encrypting, and if false means the CipherMode should be initialized for decrypting.
     * @return Returns a CipherMode initialized with the constraints passed in as parameters.
     * @throws NoSuchAlgorithmException When the bulk cipher is not supported or is disabled.
     */
    static CipherMode create(ProtocolVersion protocol, CipherSuite.BulkCipher cipher, byte[] key,
	    byte[] iv, boolean isEncrypting) throws NoSuchAlgorithmException {
	// A disabled cipher is refused before anything else is checked, even the null cipher.
	if (!cipher.enabled)
	    throw new NoSuchAlgorithmException(decode("") + cipher);
	// The null bulk cipher needs no key or IV and always maps to the shared singleton.
	if (cipher == CipherConstants.BULK_NULL)
	    return NullCipherMode.getInstance();
	if (cipher == CipherConstants.BULK_RC4_40) {
	    // Each JCE-backed cipher passes its suite name for messages and a transformation string
	    // for the JCE lookup. Any bulk cipher not matched in this chain ends in the final throw.
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_RC2_40) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_DES40) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_DES) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_3DES) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_RC4) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	} else if (cipher == CipherConstants.BULK_AES128 || cipher == CipherConstants.BULK_AES256) {
	    return JceCipherMode.create(protocol, cipher.name, decode(""), key, iv, isEncrypting);
	}
	throw new NoSuchAlgorithmException(decode("") + cipher);
    }

    /**
     * Tells whether the transformation itself names a padding scheme, as parsed in the
     * JceCipherMode constructor.
     */
    abstract boolean isPadded();

    /**
     * Restores an obfuscated string literal.
     */
    private static String decode(String s) {
	// Decoding XORs each character with one of five fixed keys, picked by its index modulo 5, so
	// the same key cycle repeats along the string.
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 109;
		break;
	    case 1:
		key = 14;
		break;
	    case 2:
		key = 12;
		break;
	    case 3:
		key = 57;
		break;
	    default:
		key = 33;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }

    /**
     * Same object as NullCipherMode.getInstance(), so identity comparisons against NULL_MODE work.
     */
    static final CipherMode NULL_MODE = NullCipherMode.getInstance();

    /**
     * Abstraction of the "null" cipher.
     */
    static final class NullCipherMode extends CipherMode {

	/**
	 * Eagerly created single instance; the constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static NullCipherMode INSTANCE = new NullCipherMode();

	private NullCipherMode() {
	    // Has no real protocol of its own, so it takes the preferred version. Its config is never
	    // consulted, because this mode does no padding.
	    super(ProtocolVersion.preferredVersion);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
	    return decode("");
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#update(byte[], int, int)
	 */
	int update(byte[] buf, int offset, int len) {
	    // Identity transform: the buffer is left untouched and the length is returned unchanged,
	    // here and in doFinal and getOutputSize.
	    return len;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#doFinal(byte[], int, int)
	 */
	int doFinal(byte[] buf, int offset, int len) {
	    return len;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#getOutputSize(int)
	 */
	int getOutputSize(int len) {
	    return len;
	}

	static CipherMode getInstance() {
	    return INSTANCE;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#isPadded()
	 */
	boolean isPadded() {
	    return false;
	}

	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String s) {
	    char[] chars = s.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		case 0:
		    key = 69;
		    break;
		case 1:
		    key = 109;
		    break;
		case 2:
		    key = 25;
		    break;
		case 3:
		    key = 18;
		    break;
		default:
		    key = 2;
		    break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    return new String(chars);
	}
    }

    /**
     * A CipherMode from JCE.
     */
    static class JceCipherMode extends CipherMode {

	private Cipher cipher;
	private int blockSize;
	private String transformation;
	private boolean padded;
	private String algorithmName;

	JceCipherMode(ProtocolVersion protocol, String algorithmName, String algorithm)
		throws NoSuchAlgorithmException {
	    super(protocol);
	    // Looks up the JCE cipher by the full transformation string; a failure here is turned into
	    // NoSuchAlgorithmException by create.
	    this.cipher = CryptoFactory.getCipher(algorithm);
	    this.blockSize = this.cipher.getBlockSize();
	    // A block size of 1 is treated like 0, meaning stream cipher, so update and doFinal add
	    // and strip no padding for it.
	    if (this.blockSize == 1)
		this.blockSize = 0;
	    this.transformation = algorithm;
	    String[] strings = algorithm.split("");
	    // Sets padded only when the transformation has a second segment that matches the
	    // padding-scheme literal, ignoring case.
	    padded = strings.length > 1 && decode("").equalsIgnoreCase(strings[1]);
	    this.algorithmName = algorithmName;
	}

	/**
	 * @return Returns JceCipherMode initialized with the constraints passed in as parameters.
	 */
	static CipherMode create(ProtocolVersion protocol, String algorithmName, String algorithm,
		byte[] key, byte[] iv, boolean isEncrypting) throws NoSuchAlgorithmException {
	    // Construction and initialization happen together so that a cipher that cannot be keyed is
	    // reported like an unsupported algorithm. Initializer errors from providers are wrapped as
	    // well, with the original kept as the cause.
	    try {
		JceCipherMode m = new JceCipherMode(protocol, algorithmName, algorithm);
		m.initCipher(key, iv, isEncrypting);
		return m;
	    } catch (Exception e) {
		throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(decode("") + algorithmName).initCause(e);
	    } catch (ExceptionInInitializerError e) {
		throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(decode("") + algorithmName).initCause(e);
	    }
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
	    return decode("") + algorithmName;
	}

	/**
	 * Initializes the cipher.
	 * @param key Keying material for the cipher.
	 * @param iv Original IV if any.
	 * @param isEncrypting 'true' to initialize for encrypting, 'false' for decrypting.
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	void initCipher(byte[] key, byte[] iv, boolean isEncrypting) throws InvalidKeyException, InvalidAlgorithmParameterException {
	    // A missing SecureRandom algorithm is raised unchecked, because the method signature only
	    // allows key and parameter exceptions.
	    SecureRandom random = null;
	    try {
		random = CryptoFactory.getSecureRandom(decode(""));
	    } catch (Exception e) {
		throw new RuntimeException(decode("") + e);
	    }
	    // Keys are built for the algorithm part of the transformation, the text before the first
	    // '/', or the whole string when there is no '/'.
	    int i = transformation.indexOf('/');
	    if (i == -1)
		i = transformation.length();
	    String algorithm = transformation.substring(0, i);
	    SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
	    AlgorithmParameterSpec paramSpec = null;
	    if (iv != null) {
		if (algorithm.equalsIgnoreCase(decode(""))) {
		    // For this algorithm the effective key size is given in bits from the key length: a
		    // 5-byte key gives 5*8 = 40 bits. With a null iv no parameter spec is passed at all.
		    paramSpec = new RC2ParameterSpec(key.length * 8, iv);
		} else {
		    paramSpec = new IvParameterSpec(iv);
		}
	    }
	    int mode = isEncrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
	    cipher.init(mode, keySpec, paramSpec, random);
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#update(byte[], int, int)
	 */
	int update(byte[] buf, int offset, int len) {
	    try {
		// Adds padding before encryption, so the length handed to the cipher is always a multiple
		// of blockSize.
		if (blockSize != 0) {
		    /* Need to do the padding ourselves */
		    len = addPadding(buf, offset, len, blockSize);
		}
		// The debug dump prints the length and a hex dump of the padded plaintext to standard
		// output; dump failures are ignored.
		if (log != null && DebugLogger.isEnabled(decode(""))) {
		    try {
			HexDumpEncoder d = new HexDumpEncoder();
			System.out.println(decode("") + len);
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			d.encodeBuffer(new ByteArrayInputStream(buf, offset, len), s);
			System.out.println(s.toString(decode("")));
		    } catch (IOException e) {
		    }
		}
		// Works in place: input and output share buf and offset. The result must be exactly len
		// bytes, because a provider that buffers output would corrupt the record, so any other
		// count is treated as fatal.
		int n = cipher.update(buf, offset, len, buf, offset);
		if (n != len)
		    throw new RuntimeException(decode("") + cipher.getProvider().getName());
		return n;
	    } catch (ShortBufferException e) {
		// A buffer too short for the output is reported as an unchecked index error.
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#doFinal(byte[], int, int)
	 */
	int doFinal(byte[] buf, int offset, int len) throws BadPaddingException {
	    try {
		// Decrypts in place through update; an unequal output count is fatal, just as in update.
		int n = cipher.update(buf, offset, len, buf, offset);
		if (n != len)
		    throw new RuntimeException(decode("") + cipher.getProvider().getName());
		len = n;
		// Here the dump shows the decrypted data while its padding is still in place.
		if (log != null && DebugLogger.isEnabled(decode(""))) {
		    try {
			HexDumpEncoder d = new HexDumpEncoder();
			System.out.println(decode("") + len);
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			d.encodeBuffer(new ByteArrayInputStream(buf, offset, len), s);
			System.out.println(s.toString(decode("")));
		    } catch (IOException e) {
		    }
		}
		if (blockSize != 0) {
		    // Padding is removed only after decryption, since the pad bytes exist only in the
		    // plaintext.
		    len = removePadding(buf, offset, len, blockSize, config);
		}
		return len;
	    } catch (ShortBufferException e) {
		throw new ArrayIndexOutOfBoundsException(e.toString());
	    }
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#isPadded()
	 */
	boolean isPadded() {
	    return padded;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jsse2.CipherMode#getOutputSize(int)
	 */
	int getOutputSize(int len) {
	    int n = 0;
	    if (blockSize != 0) {
		/* Need to do the padding ourselves */
		n = ((len + 1 + (blockSize - 1)) / blockSize) * blockSize;
	    } else {
		n = len;
	    }
	    return n;
	}

	static int addPadding(byte[] buf, int offset, int len, int blockSize) {
	    // Same rounding as getOutputSize. Every pad byte, the final length byte included, holds
	    // n-1: for len 13 and blockSize 8, n = 3 and three bytes of value 2 are written.
	    int newLen = ((len + 1 + (blockSize - 1)) / blockSize) * blockSize;
	    int n = (byte) (newLen - len);
	    // The buffer must already have room for the padded record beyond offset; the method never
	    // grows it.
	    if (buf.length < newLen + offset)
		throw new IllegalArgumentException(decode(""));
	    for (int i = 0, p = offset + len; i < n; i++) {
		buf[p++] = (byte) (n - 1);
	    }
	    return newLen;
	}

	static int removePadding(byte[] buf, int offset, int len, int blockSize,
						 ProtocolVersion protocol) throws BadPaddingException {
	    int p = offset + len - 1;
	    // The last byte gives the pad length, so the total removed is that value plus one. A final
	    // byte of 2 with len 16 leaves 13.
	    int n = (0xff & buf[p]) + 1;
	    len = len - n;
	    if (len < 0) {
		throw new BadPaddingException(decode("") + (n - 1));
	    }
	    // From TLS 1.0 on, each preceding pad byte must equal the last one. Older versions only
	    // require the pad not to exceed one block and leave the pad contents unchecked.
	    if (protocol.code >= ProtocolVersion.TLS10.code) {
		for (int i = 1; i <= (n - 1); i++) {
		    int v = 0xff & buf[p - i];
		    if (v != (n - 1))
			throw new BadPaddingException(decode("") + v);
		}
	    } else {
		if (n - 1 > blockSize) {
		    throw new BadPaddingException(decode("") + (n - 1));
		}
	    }
	    return len;
	}

	/**
	 * Restores an obfuscated string literal.
	 */
	private static String decode(String s) {
	    char[] chars = s.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int key;
		switch (i % 5) {
		case 0:
		    key = 77;
		    break;
		case 1:
		    key = 17;
		    break;
		case 2:
		    key = 108;
		    break;
		case 3:
		    key = 79;
		    break;
		default:
		    key = 62;
		    break;
		}
		chars[i] = (char) (chars[i] ^ key);
	    }
	    return new String(chars);
	}
    }

    /**
     * Shared logger; the debug dumps in update and doFinal run only when it exists and its debug
     * option is enabled.
     */
    static final DebugLogger log = DebugLogger.getInstance(decode(""));
}
