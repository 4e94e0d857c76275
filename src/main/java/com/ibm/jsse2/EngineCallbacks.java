/*
 * Lists the services a handshaker or the application input stream calls on its connection. These
 * cover record output, alerts and failures, the write lock, cipher activation and version, peer
 * identity, and the verify data and certificate digest that are kept from one handshake to the
 * next.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * What the handshakers and the application input stream need of the
 * connection they serve: an SSLSocketImpl or an SSLEngineImpl.
 */
interface EngineCallbacks {

    /**
     * The handshake records built by HandshakeOutput leave through this call when they fill up or
     * are flushed.
     */
    void writeRecord(RecordOutput record) throws IOException;

    void readApplicationData(RecordInputStream record) throws IOException;

    SSLInputStream getAppInputStream();

    /* true once the connection is closed; throws when it can't be read */
    boolean checkClosed() throws IOException;

    void close() throws IOException;

    void handleException(Exception cause) throws IOException;

    void sendWarningAlert(byte desc) throws IOException;

    void failWithMessage(byte desc, String message) throws IOException;

    void failWithCause(byte desc, Throwable cause) throws IOException;

    void failHandshake(byte desc, String message, Throwable cause) throws IOException;

    Object getWriteLock();

    void activateWriteCipher() throws IOException;

    void setProtocolVersion(ProtocolVersion version);

    String getPeerHostName();

    String getRemoteAddress();

    int getPort();

    OpaqueBytes getSessionIdBytes();

    /* secure renegotiation in use on this connection */
    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean secure);

    /* the client's verify_data of the last handshake */
    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] data);

    /* the server's verify_data of the last handshake */
    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] data);

    /* the digest of the peer's certificate of the last handshake */
    byte[] getPeerCertDigest();

    void setPeerCertDigest(byte[] digest);
}
