/*
 * Routes SSLEngine's wrap and unwrap overloads, which the base class funnels into the offset forms
 * here, to two abstract array methods: the requested slice is cut out and the subclass's result is
 * returned as the SSLEngineResult.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * An SSLEngine whose calls come down to the engine's own wrap and unwrap
 * of buffer arrays.
 */
abstract class ProtoSSLEngine extends SSLEngine {

    ProtoSSLEngine() {
    }

    ProtoSSLEngine(String host, int port) {
        super(host, port);
    }

    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
     throws SSLException {
        // copyOfRange copies only the references, so the subclass reads and writes the caller's
        // own buffers.
        return wrap(Arrays.copyOfRange(srcs, offset, offset + length), new ByteBuffer[] { dst });
    }

    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
     throws SSLException {
        return unwrap(new ByteBuffer[] { src }, Arrays.copyOfRange(dsts, offset, offset + length));
    }

    abstract ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

    abstract ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;
}
