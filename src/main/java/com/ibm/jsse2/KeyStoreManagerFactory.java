/*
 * Supplies the key manager for an SSL context. engineInit takes the caller's KeyStore and
 * password, or when the KeyStore is null loads one through loadKeyStore. Either way it wraps the
 * store in an AliasKeyManager, which engineGetKeyManagers returns only after a successful init.
 * loadKeyStore reads location, base directory, type and password from system properties and falls
 * back to one of two files under the base directory when no location is set. It then opens the
 * location as a URL and loads the store from it. The fileExists, canonicalPath and openStream
 * helpers run their file and URL access inside doPrivileged.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreManagerFactory extends KeyManagerFactorySpi {
    private static final DebugLogger log = DebugLogger.getInstance(decrypt(""));
    
    /**
     * Replaced on each engineInit; engineGetKeyManagers hands out this same instance each time.
     */
    private X509KeyManager keyManager = null;
    
    /**
     * Set only at the very end of engineInit, so a failing first init leaves it false.
     */
    private boolean initialized = false;
    /**
     * Holds the configured store password when the store came from properties, or null when none
     * was set.
     */
    private char[] password = null;
    
    protected void engineInit(final KeyStore ks, final char[] pwd) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyStore localKS;
        
        // check if a KeyStore has been passed as parameter
        if (ks == null) {
            try {
                // Load KeyStore from configurable parameters, with its configured password
                char[][] storePassword = new char[1][];
                // The password comes back through a one-element array because loadKeyStore already
                // returns the KeyStore.
                localKS = loadKeyStore(decrypt(""), storePassword);
                password = storePassword[0];
                
            } catch (SecurityException e) {
                // SecurityException, Error and other RuntimeExceptions are logged and rethrown
                // unchanged.
                if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                    System.out.println(decrypt("") + e);
                }
                throw e;
            } catch (Error e) {
                if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                    System.out.println(decrypt("") + e);
                }
                throw e;
            } catch (RuntimeException e) {
                if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                    System.out.println(decrypt("") + e);
                }
                throw e;
            } catch (Exception e) {
                if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                    System.out.println(decrypt("") + e);
                }
                // Checked failures such as an IOException or a missing file are wrapped to fit
                // this method's throws clause, keeping the original text in the message.
                throw new KeyStoreException(decrypt("") + e);
            }
        } else {
            // Use the KeyStore that is passed in
            // Use the password that the user passed in
            localKS = ks;
            // The caller's array is stored by reference, not copied.
            password = pwd;
        }
        
        // AliasKeyManager handles a null KeyStore
        keyManager = new AliasKeyManager(localKS, password);
        
        // Reached only if AliasKeyManager was built without throwing, so getKeyManagers never
        // returns a stale null manager from this call.
        initialized = true;
        
    }
    
    /**
     * File.exists runs privileged so only this class's permissions are checked, not those of the
     * code that called in.
     */
    static boolean fileExists(final File fileObj) {
        return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            private final File target = fileObj;
            @Override
            public Object run() {
                if (target.exists()) {
                    return new Boolean(true);
                } else
                    return new Boolean(false);
            }
        })).booleanValue();
    }
    
    /**
     * An IOException from getCanonicalPath surfaces wrapped in PrivilegedActionException, which
     * the broad throws clause lets through.
     */
    static String canonicalPath(final File file) throws Exception {
        return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            private final File target = file;
            @Override
            public Object run() throws IOException {
                return target.getCanonicalPath();
            }
        });
    }
    
    /**
     * The caller owns the returned stream and must close it, as loadKeyStore does in its finally
     * block.
     */
    static InputStream openStream(final URL url) throws Exception {
        return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            private final URL target = url;
            @Override
            public Object run() throws IOException {
                return target.openStream();
            }
        });
    }
    
    // Load specified KeyStore
    static KeyStore loadKeyStore(final String debugFlag, char[][] passwordOut) throws Exception {
        InputStream fis = null;
        char[] password = null;
        KeyStore ks = null;
        
        final String neb = decrypt("");
        // Filled inside the privileged block; the location falls back to pnb when its property is
        // unset and the type to KeyStore.getDefaultType().
        final HashMap props = new HashMap();
        final String separator = File.separator;
        final String pnb = "";
        // Property reads run privileged so that reading system properties depends on this class's
        // permissions rather than the callers'.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            private final HashMap map = props;
            public Object run() throws Exception {
                map.put(decrypt(""), System.getProperties().getProperty(decrypt(""), pnb));
                map.put(decrypt(""), System.getProperties().getProperty(decrypt("")));
                map.put(decrypt(""), System.getProperties().getProperty(decrypt(""), KeyStore.getDefaultType()));
                map.put(decrypt(""), System.getProperties().getProperty(decrypt(""), decrypt("")));
                return null; // nothing to return
            }
            
            // XOR-decodes an obfuscated string literal
            private String decrypt(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int i = 0;
                while (i < length) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 9;
                            break;
                        case 1:
                            key = 88;
                            break;
                        case 2:
                            key = 3;
                            break;
                        case 3:
                            key = 68;
                            break;
                        default:
                            key = 38;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                }
                return new String(chars);
            }
        });
        
        String storeLocation = (String)props.get(decrypt(""));
        // A zero-length location starts the search for a default file under the base directory.
        if (storeLocation.length() == 0) {
            // no location configured, fall back to one of two default files
            String baseDir = (String)props.get(decrypt(""));
            File defaultFile = new File(baseDir + separator + decrypt("") + separator
                    + decrypt("") + separator + decrypt(""));
            // The first default file is preferred; the second is tried only when the first is
            // absent, and if neither exists loading fails with an exception naming the second
            // path.
            if (fileExists(defaultFile)) {
                storeLocation = defaultFile.getPath();
            } else {
                File alternateFile = new File(baseDir + separator + decrypt("") + separator
                        + decrypt("") + separator + decrypt(""));
                if (!fileExists(alternateFile)) {
                    throw new Exception(decrypt("") + alternateFile);
                }
                storeLocation = alternateFile.getPath();
            }
        }
        
        URL url;
        // The location may be a URL or a plain path: a string the URL constructor rejects, such as
        // a bare path with no protocol, is checked for existence and rebuilt as a URL from a
        // prefix and its canonical path.
        try {
            url = new URL(storeLocation);
        } catch (MalformedURLException e) {
            // not a URL, treat it as a file path
            File file = new File(storeLocation);
            if (!fileExists(file)) {
                throw new Exception(decrypt("") + file);
            }
            url = new URL(decrypt("") + canonicalPath(file));
        }
        // Opened before the try so the finally block only closes a stream that was actually
        // obtained.
        fis = openStream(url);
        try {
            String storeType = (String)props.get(decrypt(""));
            if ((log != null) && DebugLogger.isEnabled(debugFlag)) {
                System.out.println(decrypt("") + storeLocation);
                System.out.println(decrypt("") + storeType);
            }
            // A zero-length type skips loading and leaves ks null, and engineInit then builds an
            // AliasKeyManager with no entries.
            if (storeType.length() != 0) {
                if ((log != null) && DebugLogger.isEnabled(debugFlag)) {
                    System.out.println(decrypt(""));
                }
                ks = KeyStore.getInstance(storeType);
                String storePassword = (String)props.get(decrypt(""));
                // A zero-length configured password reaches load as null, not as an empty array.
                if (storePassword.length() != 0) {
                    password = storePassword.toCharArray();
                }
                ks.load(fis, password);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        // Written back even when null, so engineInit keeps exactly the password that load used.
        passwordOut[0] = password;
        return ks;
    }
    
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Only the KeyStore-and-password form of init is supported; every parameter object is
        // refused.
        throw new InvalidAlgorithmParameterException(decrypt(""));
    }
    
    protected KeyManager[] engineGetKeyManagers() {
        // Calling this before a successful engineInit throws IllegalStateException.
        if (!initialized) {
            throw new IllegalStateException(decrypt(""));
        }
        return new KeyManager[] { keyManager };
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // Same position-modulo-5 XOR as the other helpers with this class's keys; index 5 gives 5
        // % 5 = 0 and key 31.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
