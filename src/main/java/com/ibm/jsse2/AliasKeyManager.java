/*
 * Serves TLS key material from a KeyStore. The constructor copies every key entry that holds a
 * private key and an X.509 chain into an alias-to-KeyEntry map, and all later lookups read only
 * that map. Client and server alias selection both go through findAliases. It keeps aliases whose
 * leaf public key algorithm equals the requested key type and, when issuers are given, whose chain
 * names one of them as an issuer. The choose methods return the first match in HashMap iteration
 * order, and server choices made without issuers are cached per key type.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class AliasKeyManager implements X509KeyManager {
    /**
     * Only tested for null before printing; the debug output itself goes straight to System.out.
     */
    private static final DebugLogger log = DebugLogger.getInstance(decrypt(""));
    
    // shared constant empty String array
    private static final String[] EMPTY_ALIASES = new String[0];
    
    // Map from alias to KeyEntry
    private Map entries = new HashMap();
    
    // cache for server aliases per keyType
    private Map serverAliasCache = Collections.synchronizedMap(new HashMap());
    
    /**
     * Every key is recovered with the single store password, so an entry that this password cannot
     * unlock makes getKey throw and aborts the whole constructor instead of skipping that alias.
     */
    AliasKeyManager(KeyStore ks, char[] password) throws KeyStoreException,
                                                         NoSuchAlgorithmException,
                                                         UnrecoverableKeyException {
        // a KeyStore is optional, a keyManager has to deal with a null KeyStore
        if (ks == null) {
            // With no KeyStore the map stays empty, so every lookup and choose method returns
            // null.
            return;
        }
        
        // Enumerate key entries in KeyStore and put those holding a private
        // key with an X.509 certificate chain in our Map.
        Enumeration e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = (String)e.nextElement();
            if (ks.isKeyEntry(alias) == false) {
                continue;
            }
            Key key = ks.getKey(alias, password);
            // Secret-key entries pass isKeyEntry too and are dropped here, since only a PrivateKey
            // is stored.
            if (key instanceof PrivateKey == false) {
                continue;
            }
            
            Certificate[] tempCerts = ks.getCertificateChain(alias);
            // Only the leaf is type-checked; a missing, empty or non-X.509-leaf chain is skipped
            // because findAliases reads certificateChain[0].getPublicKey() unconditionally.
            if ((tempCerts == null) || (tempCerts.length == 0) || (tempCerts[0] instanceof X509Certificate) == false) {
                continue;
            }
            X509Certificate[] certs;
            // Reuses the returned array when it is already X509Certificate[], otherwise copies it
            // into a typed array so the field can hold it.
            if (tempCerts instanceof X509Certificate[]) {
                certs = (X509Certificate[])tempCerts;
            } else {
                certs = new X509Certificate[tempCerts.length];
                System.arraycopy(tempCerts, 0, certs, 0, tempCerts.length);
            }
            
            KeyEntry entry = new KeyEntry((PrivateKey)key, certs);
            entries.put(alias, entry);
            // Debug output lists the alias and then each chain certificate with its index.
            if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                System.out.println(decrypt(""));
                System.out.println(decrypt("") + alias);
                for (int i = 0; i < certs.length; i++) {
                    System.out.println(decrypt("") + i + decrypt("") + certs[i]);
                }
                System.out.println(decrypt(""));
            }
        }
    }
    
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = (KeyEntry)entries.get(alias);
        if (entry == null) {
            return null;
        }
        // The array is cloned so callers cannot replace or reorder the stored chain; the
        // certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }
    
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = (KeyEntry)entries.get(alias);
        if (entry == null) {
            return null;
        }
        // The stored key object itself is returned; a null or unknown alias yields null.
        return entry.privateKey;
    }
    
    /**
     * Key types are tried in the caller's order and the first type with any match wins; the socket
     * is not consulted. Example: keyTypes {"EC","RSA"} with only an RSA entry makes findAliases
     * return null for EC, so the first RSA alias is returned.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (keyTypes == null) {
            return null;
        }
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = getClientAliases(keyTypes[i], issuers);
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }
    
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) {
            return null;
        }
        String[] aliases;
        // Only issuer-free requests are cached, because their result depends on keyType alone and
        // the map never changes after construction.
        if ((issuers == null) || (issuers.length == 0)) {
            aliases = (String[])serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = getServerAliases(keyType, issuers);
                if (aliases == null) {
                    // Caching the shared empty array instead of null records a miss, so a key type
                    // with no alias is not searched again.
                    aliases = EMPTY_ALIASES;
                }
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            aliases = getServerAliases(keyType, issuers);
        }
        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        } else {
            return null;
        }
    }
    
    /**
     * Client and server lookups share one matching rule.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers);
    }
    
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers);
    }
    
    private String[] findAliases(String keyType, Principal[] issuers) {
        if (keyType == null) {
            return null;
        }
        // A null issuer list is treated like an empty one, meaning any issuer is accepted.
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        // Non-X500 principals are rebuilt by name so that the contains check below compares
        // X500Principal with X500Principal.
        if (issuers instanceof X500Principal[] == false) {
            issuers = toX500Principals(issuers);
        }
        X500Principal[] x500Issuers = (X500Principal[])issuers;
        
        List matches = new ArrayList();
        for (Iterator t = entries.entrySet().iterator(); t.hasNext(); ) {
            Map.Entry entry = (Map.Entry)t.next();
            String alias = (String)entry.getKey();
            KeyEntry ke = (KeyEntry)entry.getValue();
            // The leaf's key algorithm name is compared case-sensitively, so an RSA leaf matches
            // "RSA" but not "rsa".
            if (keyType.equals(ke.certificateChain[0].getPublicKey().getAlgorithm())) {
                // key algorithm does match
                if (issuers.length == 0) {
                    // no issuers specified, match
                    matches.add(alias);
                    if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                        System.out.println(decrypt("") + alias);
                    }
                } else {
                    // An alias matches when any requested issuer appears as the issuer of any
                    // certificate in its chain, not just the leaf; break keeps an alias from being
                    // added twice.
                    Set issuerPrincipals = ke.getIssuers();
                    for (int i = 0; i < x500Issuers.length; i++) {
                        if (issuerPrincipals.contains(issuers[i])) {
                            matches.add(alias);
                            if ((log != null) && DebugLogger.isEnabled(decrypt(""))) {
                                System.out.println(decrypt("") + alias);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // An empty result is turned into null, which the choose methods test for along with
        // length.
        String[] m = (String[])matches.toArray(EMPTY_ALIASES);
        if (m.length == 0) {
            m = null;
        }
        return m;
    }
    
    /**
     * X500Principal instances are kept as they are and others are rebuilt from getName(); a name
     * the constructor rejects is dropped, so the result can be shorter than the input.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List list = new ArrayList(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                list.add(p);
            } else {
                try {
                    X500Principal p2 = new X500Principal(p.getName());
                    list.add(p2);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return (X500Principal[])list.toArray(new X500Principal[list.size()]);
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            // Each character is XORed with a key picked by its position modulo 5, so the five keys
            // repeat; index 7 gives 7 % 5 = 2 and key 120. Applying the same keys again restores
            // the input.
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
    
    /**
     * Pairs a recovered private key with its chain, leaf at index 0, and builds the issuer set
     * lazily.
     */
    private static class KeyEntry {
        
        PrivateKey privateKey;
        X509Certificate[] certificateChain;
        private Set issuers;
        
        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }
        
        /**
         * Synchronized so concurrent callers build the set at most once and never read it
         * half-filled; it holds each chain certificate's issuer, deduplicated by X500Principal
         * equality.
         */
        synchronized Set getIssuers() {
            if (issuers == null) {
                issuers = new HashSet();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }
    }
}
