/*
 * Holds one compile-time switch: enabled is true, and verbose always carries the same value.
 */
package com.ibm.jsse2;

// The 1/n-1 split of application data records sent under a CBC cipher in SSL 3.0 / TLS 1.0,
// against the chosen-plaintext attack on the chained IV. On: nothing here turns it off.
interface DebugFlags {

    boolean enabled = true;

    // the sockets' name for the same flag
    boolean verbose = enabled;
}
