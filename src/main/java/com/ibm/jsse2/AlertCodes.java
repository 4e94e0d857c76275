/*
 * Supplies the socket plumbing and alert handling that the SSL socket implementation builds on.
 * Every java.net.Socket method here either runs on this object's inherited state or is forwarded
 * to a wrapped socket, chosen by comparing baseSocket with this. A socket layered over an existing
 * connection therefore reports and changes that connection's addresses, options and shutdown
 * state. The static helpers turn a one-byte alert description into its name, and into the
 * SSLException a fatal alert raises. They pick SSLHandshakeException for the descriptions that
 * only a failed handshake sends.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * Base of SSLSocketImpl: the socket the records travel over (this socket
 * itself, or the connected socket it is layered over) and the TLS alerts.
 */
abstract class AlertCodes extends SSLSocket {

    /* this socket, or the connected socket a layered socket is built over */
    final Socket baseSocket;

    /* true: a connection that ends without close_notify fails */
    boolean requireCloseNotify;

    /**
     * For a socket that makes its own connection: every Socket call below falls through to the
     * inherited implementation.
     */
    AlertCodes() {
        baseSocket = this;
    }

    /**
     * For a socket layered over an already connected socket; the calls below go to that socket,
     * which stays fixed for this object's life since baseSocket is final.
     */
    AlertCodes(Socket socket) {
        baseSocket = socket;
    }

    // the name of an alert description (RFC 2246 7.2, RFC 6101 5.4.2)
    static String alertDescription(byte desc) {
        // Values outside the list fall to the default, where the byte is masked to 0..255 so that
        // (byte) 200 prints as 200 rather than -56.
        switch (desc) {
        case 0:
            return "close_notify";
        case 10:
            return "unexpected_message";
        case 20:
            return "bad_record_mac";
        case 21:
            return "decryption_failed";
        case 22:
            return "record_overflow";
        case 30:
            return "decompression_failure";
        case 40:
            return "handshake_failure";
        case 41:
            return "no_certificate";
        case 42:
            return "bad_certificate";
        case 43:
            return "unsupported_certificate";
        case 44:
            return "certificate_revoked";
        case 45:
            return "certificate_expired";
        case 46:
            return "certificate_unknown";
        case 47:
            return "illegal_parameter";
        case 48:
            return "unknown_ca";
        case 49:
            return "access_denied";
        case 50:
            return "decode_error";
        case 51:
            return "decrypt_error";
        case 60:
            return "export_restriction";
        case 70:
            return "protocol_version";
        case 71:
            return "insufficient_security";
        case 80:
            return "internal_error";
        case 90:
            return "user_canceled";
        case 100:
            return "no_renegotiation";
        case 110:
            return "unsupported_extension";
        default:
            return "<UNKNOWN ALERT: " + (desc & 0xFF) + ">";
        }
    }

    // alerts that only a failed handshake gives
    private static boolean isHandshakeAlert(byte desc) {
        // Listed values give SSLHandshakeException in newSSLException; others such as
        // unexpected_message (10), bad_record_mac (20) or decode_error (50) give a plain
        // SSLException even when raised during a handshake.
        switch (desc) {
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 48:
        case 49:
        case 51:
        case 60:
        case 71:
        case 110:
            return true;
        default:
            return false;
        }
    }

    // the exception for a fatal alert this side sends
    static SSLException newSSLException(byte desc, Throwable cause,
            String msg) {
        // The message falls back from the given text to the cause's toString() and then to the
        // alert name; for example, desc 42 with no cause and no message yields an
        // SSLHandshakeException reading bad_certificate.
        if (msg == null)
            msg = cause != null ? cause.toString() : alertDescription(desc);
        SSLException e = isHandshakeAlert(desc) ? new SSLHandshakeException(
                msg) : new SSLException(msg);
        // Neither constructor above takes a cause, so this initCause is the first and only setting
        // of it.
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    // the exception for a fatal alert received from the peer
    static SSLException newAlertException(byte desc, String msg) {
        // A received alert has no local cause, so with a null msg the text is just the alert name:
        // newAlertException((byte) 20, null) gives an SSLException reading bad_record_mac.
        return newSSLException(desc, null, msg);
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        // Every method below uses this test: identity with this means the inherited Socket state
        // is the real connection, and anything else means the wrapped socket's state is.
        if (baseSocket == this)
            super.bind(bindpoint);
        else
            baseSocket.bind(bindpoint);
    }

    public InetAddress getInetAddress() {
        // Address and port getters of a layered socket report the wrapped connection's endpoints.
        if (baseSocket == this)
            return super.getInetAddress();
        return baseSocket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        if (baseSocket == this)
            return super.getLocalAddress();
        return baseSocket.getLocalAddress();
    }

    public int getPort() {
        if (baseSocket == this)
            return super.getPort();
        return baseSocket.getPort();
    }

    public int getLocalPort() {
        if (baseSocket == this)
            return super.getLocalPort();
        return baseSocket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        if (baseSocket == this)
            return super.getRemoteSocketAddress();
        return baseSocket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        if (baseSocket == this)
            return super.getLocalSocketAddress();
        return baseSocket.getLocalSocketAddress();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        if (baseSocket == this)
            super.setTcpNoDelay(on);
        else
            baseSocket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        if (baseSocket == this)
            return super.getTcpNoDelay();
        return baseSocket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (baseSocket == this)
            super.setSoLinger(on, linger);
        else
            baseSocket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        if (baseSocket == this)
            return super.getSoLinger();
        return baseSocket.getSoLinger();
    }

    public void sendUrgentData(int data) throws IOException {
        if (baseSocket == this)
            super.sendUrgentData(data);
        else
            baseSocket.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
        if (baseSocket == this)
            super.setOOBInline(on);
        else
            baseSocket.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
        if (baseSocket == this)
            return super.getOOBInline();
        return baseSocket.getOOBInline();
    }

    public int getSoTimeout() throws SocketException {
        if (baseSocket == this)
            return super.getSoTimeout();
        return baseSocket.getSoTimeout();
    }

    public void setSendBufferSize(int size) throws SocketException {
        if (baseSocket == this)
            super.setSendBufferSize(size);
        else
            baseSocket.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        if (baseSocket == this)
            return super.getSendBufferSize();
        return baseSocket.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        if (baseSocket == this)
            super.setReceiveBufferSize(size);
        else
            baseSocket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        if (baseSocket == this)
            return super.getReceiveBufferSize();
        return baseSocket.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        if (baseSocket == this)
            super.setKeepAlive(on);
        else
            baseSocket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        if (baseSocket == this)
            return super.getKeepAlive();
        return baseSocket.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
        if (baseSocket == this)
            super.setTrafficClass(tc);
        else
            baseSocket.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
        if (baseSocket == this)
            return super.getTrafficClass();
        return baseSocket.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        if (baseSocket == this)
            super.setReuseAddress(on);
        else
            baseSocket.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        if (baseSocket == this)
            return super.getReuseAddress();
        return baseSocket.getReuseAddress();
    }

    public void shutdownInput() throws IOException {
        // Shutting down a layered socket half-closes the wrapped connection directly, and no alert
        // is sent here.
        if (baseSocket == this)
            super.shutdownInput();
        else
            baseSocket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        if (baseSocket == this)
            super.shutdownOutput();
        else
            baseSocket.shutdownOutput();
    }

    public boolean isInputShutdown() {
        if (baseSocket == this)
            return super.isInputShutdown();
        return baseSocket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        if (baseSocket == this)
            return super.isOutputShutdown();
        return baseSocket.isOutputShutdown();
    }

    public boolean isConnected() {
        // A layered socket counts as connected exactly when the wrapped socket does.
        if (baseSocket == this)
            return super.isConnected();
        return baseSocket.isConnected();
    }

    public boolean isBound() {
        if (baseSocket == this)
            return super.isBound();
        return baseSocket.isBound();
    }

    public void setPerformancePreferences(int connectionTime, int latency,
            int bandwidth) {
        if (baseSocket == this)
            super.setPerformancePreferences(connectionTime, latency, bandwidth);
        else
            baseSocket.setPerformancePreferences(connectionTime, latency,
                    bandwidth);
    }

    public <T> Socket setOption(SocketOption<T> name, T value)
            throws IOException {
        // The layered branch returns this rather than the wrapped socket, so chained calls keep
        // operating on the SSL socket.
        if (baseSocket == this)
            return super.setOption(name, value);
        baseSocket.setOption(name, value);
        return this;
    }

    /**
     * Options of a layered socket are read from, and listed by, the wrapped socket that carries
     * the bytes.
     */
    public <T> T getOption(SocketOption<T> name) throws IOException {
        if (baseSocket == this)
            return super.getOption(name);
        return baseSocket.getOption(name);
    }

    public Set<SocketOption<?>> supportedOptions() {
        if (baseSocket == this)
            return super.supportedOptions();
        return baseSocket.supportedOptions();
    }
}
