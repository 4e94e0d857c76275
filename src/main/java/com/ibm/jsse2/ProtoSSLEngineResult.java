/*
 * Turns the engine's single combined status into the standard pair of result status and handshake
 * status, so one value reports both. Handshake states become Status OK with the matching handshake
 * status, and the four plain states carry NOT_HANDSHAKING; for example HS_NEED_TASK gives (OK,
 * NEED_TASK) and BUFFER_OVERFLOW gives (BUFFER_OVERFLOW, NOT_HANDSHAKING).
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLEngineResult;

/**
 * The result of a wrap or unwrap, made from the engine's own status, which
 * tells the handshake status as well.
 */
final class ProtoSSLEngineResult extends SSLEngineResult {

    /**
     * There is one value per result, so a result never pairs a buffer problem or CLOSED with an
     * active handshake status.
     */
    enum Status {
        OK, BUFFER_UNDERFLOW, BUFFER_OVERFLOW, CLOSED, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED
    }

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        super(resultStatus(status), handshakeStatus(status), consumed, produced);
    }

    int inBytesConsumed() {
        return bytesConsumed();
    }

    int outBytesProduced() {
        return bytesProduced();
    }

    private static SSLEngineResult.Status resultStatus(Status status) {
        if (status == Status.BUFFER_UNDERFLOW)
            return SSLEngineResult.Status.BUFFER_UNDERFLOW;
        if (status == Status.BUFFER_OVERFLOW)
            return SSLEngineResult.Status.BUFFER_OVERFLOW;
        if (status == Status.CLOSED)
            return SSLEngineResult.Status.CLOSED;
        return SSLEngineResult.Status.OK;
    }

    private static HandshakeStatus handshakeStatus(Status status) {
        if (status == Status.HS_NEED_WRAP)
            return HandshakeStatus.NEED_WRAP;
        if (status == Status.HS_NEED_UNWRAP)
            return HandshakeStatus.NEED_UNWRAP;
        if (status == Status.HS_NEED_TASK)
            return HandshakeStatus.NEED_TASK;
        if (status == Status.HS_FINISHED)
            return HandshakeStatus.FINISHED;
        return HandshakeStatus.NOT_HANDSHAKING;
    }
}
