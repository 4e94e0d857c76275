/*
 * Pairs a key object with the security context that is current when the pair is built, so equal
 * keys created under different contexts stay distinct in hashed collections. The context comes
 * from the installed SecurityManager. When there is no manager, or it returns null, a single
 * shared placeholder object is used instead.
 */
package com.ibm.jsse2;

class SecurityContextKey
{
    private static Object DEFAULT_CONTEXT;
    private Object key;
    private Object context;
    
    static {
        SecurityContextKey.DEFAULT_CONTEXT = new Object();
    }
    
    static Object currentSecurityContext() {
        final SecurityManager securityManager = System.getSecurityManager();
        Object o = null;
        if (securityManager != null) {
            o = securityManager.getSecurityContext();
        }
        if (o == null) {
            // The placeholder keeps context non-null, which hashCode and equals depend on.
            o = SecurityContextKey.DEFAULT_CONTEXT;
        }
        return o;
    }
    
    SecurityContextKey(final Object key) {
        this.key = key;
        this.context = currentSecurityContext();
    }
    
    Object getKey() {
        return this.key;
    }
    
    Object getContext() {
        return this.context;
    }
    
    /**
     * key must be non-null, since both hashCode and equals call methods on it.
     */
    public int hashCode() {
        return this.key.hashCode() ^ this.context.hashCode();
    }
    
    public boolean equals(final Object o) {
        return o instanceof SecurityContextKey && ((SecurityContextKey)o).key.equals(this.key) && ((SecurityContextKey)o).context.equals(this.context);
    }
}
