/*
 * Records the result of a delegated handshake step. status is volatile so the thread that checks
 * it sees the value set by the thread that ran the task.
 */
package com.ibm.jsse2;

import java.io.IOException;

/*
 * A delegated task of the handshake (run by the SSLEngine's caller).
 * status: 0 pending, 1 done, 2 failed (failure holds the cause).
 */
abstract class HandshakeTask {

    volatile int status;

    IOException failure;

    int getStatus() {
        return status;
    }

    IOException getException() {
        return failure;
    }
}
