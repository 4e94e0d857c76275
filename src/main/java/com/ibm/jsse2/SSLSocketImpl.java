/*
 * Implements an SSL/TLS socket, either on its own connection or layered over an already connected
 * socket, as a state machine that runs from start through handshake, data and renegotiation to
 * sent-close, error, closed and application-closed. Outgoing records go through writeRecord, which
 * holds back application data until the handshake is done and then MACs, encrypts and flushes them
 * under writeLock. Incoming records go through processInput under readLock, which decrypts, checks
 * the MAC and dispatches on content type to the cipher switch, alert handling, the handshaker or
 * the application stream. Failures funnel into failHandshake, and closeInternal runs the
 * close-notify exchange.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * The superclass supplies baseSocket, requireCloseNotify and the plain socket operations reached
 * through super calls. The handshakers and both application streams are given this object when
 * they are built.
 */
final class SSLSocketImpl extends AlertCodes implements EngineCallbacks {
    /**
     * The state values are ordered, and the code relies on that order: sendAlertRecord and the
     * close wait loop compare against STATE_CLOSED, and EOF handling treats every value up to
     * STATE_HANDSHAKE as still handshaking. Reordering the numbers would change those checks.
     */
    private static final int STATE_START = 0;

    private static final int STATE_HANDSHAKE = 1;

    private static final int STATE_DATA = 2;

    private static final int STATE_RENEGOTIATE = 3;

    private static final int STATE_ERROR = 4;

    private static final int STATE_SENT_CLOSE = 5;

    private static final int STATE_CLOSED = 6;

    private static final int STATE_APP_CLOSED = 7;

    /**
     * Client-authentication modes handed to a ServerHandshaker; the need and want setters each
     * overwrite the other, so only one mode is in force.
     */
    static final byte CLIENT_AUTH_NONE = 0;

    static final byte CLIENT_AUTH_WANTED = 1;

    static final byte CLIENT_AUTH_NEEDED = 2;

    /**
     * Read through the synchronized getState; most writes happen inside synchronized methods or
     * blocks on this object, so other threads see the change.
     */
    private int state;

    /**
     * Set when a change-cipher-spec record arrives and cleared by the next handshake record; while
     * it is set, application data is refused.
     */
    private boolean ccsReceived;

    /**
     * First failure recorded by failHandshake or processAlert; once set, it is not replaced, and
     * later write and close checks rethrow it.
     */
    private SSLException failure;

    private byte clientAuth;

    private boolean serverMode;

    private CipherSuiteList enabledCipherSuites;

    private boolean enableSessionCreation = true;

    private String hostName;

    private boolean autoClose = true;

    /**
     * Serializes performInitialHandshake, so only one thread drives the first handshake while the
     * others wait and then find the state already past STATE_HANDSHAKE.
     */
    private Object handshakeLock;

    Object writeLock;

    private Object readLock;

    /**
     * The read and write cipher and MAC start as null modes and are swapped in by
     * activateReadCipher and activateWriteCipher from the current handshaker.
     */
    private SslMac readMac;

    private SslMac writeMac;

    private CipherMode readCipher;

    private CipherMode writeCipher;

    private SSLContextImpl context;

    private SessionImpl session;

    /**
     * Non-null only while a handshake or renegotiation is in progress; processInput drops it once
     * it reports completion.
     */
    private HandshakeState handshaker;

    private OpaqueBytes lastSessionId;

    /**
     * Renegotiation data kept between handshakes through the public getters and setters, and
     * cleared by closeInternal and failHandshake.
     */
    private boolean secureRenegotiation;

    private byte[] clientVerifyData;

    private byte[] serverVerifyData;

    private byte[] peerCertDigest;

    /**
     * Maps each listener to the AccessControlContext captured when it was added; it is null
     * whenever no listener is registered, so completion spawns no notifier thread.
     */
    private HashMap handshakeListeners;

    private InputStream socketInput;

    private OutputStream socketOutput;

    private SSLInputStream appInputStream;

    private RecordWriter appOutputStream;

    private ProtocolList enabledProtocols;

    private ProtocolVersion protocolVersion = ProtocolVersion.preferredVersion;

    private static final DebugLogger debugLogger = DebugLogger
            .getInstance(decodeString(""));

    /**
     * True from each write-cipher change until the first application-data record is written under
     * that cipher; needsCbcSplit reads it.
     */
    private boolean awaitingAppData = true;

    /**
     * Set once by the static initializer from a system property; when true, a client's first
     * handshake advertises the SCSV suite.
     */
    static boolean restrictCipherSuites;

    /**
     * Host-name constructors store the name so that getPeerHostName needs no reverse lookup; each
     * of these constructors connects at once, and connect sets up the streams and the handshaker.
     */
    SSLSocketImpl(SSLContextImpl sslContext, String host, int port)
            throws IOException, UnknownHostException {
        hostName = host;
        initialize(sslContext, false);
        connect(new InetSocketAddress(host, port), 0);
    }

    SSLSocketImpl(final SSLContextImpl sslContext, final InetAddress address,
            final int port) throws IOException, UnknownHostException {
        initialize(sslContext, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    SSLSocketImpl(SSLContextImpl sslContext, String host, int port,
            InetAddress localAddress, int localPort) throws IOException,
            UnknownHostException {
        hostName = host;
        initialize(sslContext, false);
        bind(new InetSocketAddress(localAddress, localPort));
        connect(new InetSocketAddress(host, port), 0);
    }

    SSLSocketImpl(SSLContextImpl sslContext, InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException,
            UnknownHostException {
        initialize(sslContext, false);
        bind(new InetSocketAddress(localAddress, localPort));
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * Server-side constructor: it neither connects nor sets up streams, so the state stays
     * STATE_START. The given suite and protocol lists replace the defaults that initialize
     * installs, which is why they are assigned after it.
     */
    SSLSocketImpl(SSLContextImpl sslContext, boolean isServer,
            CipherSuiteList cipherSuites, byte clientAuthMode, boolean sessionCreation,
            ProtocolList protocols) throws IOException {
        clientAuth = clientAuthMode;
        enableSessionCreation = sessionCreation;
        initialize(sslContext, isServer);
        enabledCipherSuites = cipherSuites;
        enabledProtocols = protocols;
    }

    SSLSocketImpl(SSLContextImpl sslContext) {
        initialize(sslContext, false);
    }

    /**
     * Layers over a socket that is already connected, which is why initStreams runs at once.
     * closeUnderlying decides whether closing this socket also closes the wrapped one; a socket
     * that is not yet connected is rejected.
     */
    SSLSocketImpl(SSLContextImpl sslContext, Socket socket, String host,
            int port, boolean closeUnderlying) throws IOException {
        super(socket);
        if (!socket.isConnected())
            throw new SocketException(decodeString(""));
        this.hostName = host;
        initialize(sslContext, false);
        this.autoClose = closeUnderlying;
        initStreams();
    }

    /**
     * Shared by every constructor: resets to STATE_START with an invalid session and null ciphers,
     * copies the context's protocol list, and builds fresh locks and application streams bound to
     * this socket.
     */
    private void initialize(SSLContextImpl sslContext, boolean isServer) {
        context = sslContext;
        session = SessionImpl.INVALID;
        serverMode = isServer;
        state = STATE_START;
        readCipher = CipherMode.NULL_MODE;
        readMac = SslMac.NULL_MAC;
        writeCipher = CipherMode.NULL_MODE;
        writeMac = SslMac.NULL_MAC;
        enabledCipherSuites = CipherSuiteList.getDefaultEnabled();
        enabledProtocols = new ProtocolList(sslContext.enabledProtocols);
        handshakeLock = new Object();
        writeLock = new Object();
        readLock = new Object();
        appInputStream = new SSLInputStream(this);
        appOutputStream = new RecordWriter(this);
    }

    /**
     * Only a socket that is not layered may connect, and only to an InetSocketAddress. A
     * successful connect moves the state from START to HANDSHAKE through initStreams.
     */
    public void connect(SocketAddress endpoint, int timeout)
            throws IOException {
        if (baseSocket != this)
            throw new SocketException(decodeString(""));
        if (!(endpoint instanceof InetSocketAddress))
            throw new SocketException(decodeString(""));
        super.connect(endpoint, timeout);
        initStreams();
    }

    /**
     * Takes the streams from whichever socket carries the bytes, then calls initHandshaker, which
     * turns STATE_START into STATE_HANDSHAKE and builds the client or server handshaker.
     */
    void initStreams() throws IOException {
        if (baseSocket == this) {
            socketInput = super.getInputStream();
            socketOutput = super.getOutputStream();
        } else {
            socketInput = baseSocket.getInputStream();
            socketOutput = baseSocket.getOutputStream();
        }
        initHandshaker();
    }

    private synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
    }

    /**
     * Only application-data records (type 23) wait here. Alert and handshake records skip the
     * loop, so handshakers and sendAlertRecord can write while the state is still HANDSHAKE or
     * ERROR.
     */
    public void writeRecord(RecordOutput record) throws IOException {
        // application data may only go out once the handshake has finished
        waitForHandshake: while (record.getContentType() == 23) {
            // In STATE_HANDSHAKE the caller runs the initial handshake itself and loops to
            // recheck; in ERROR failWithMessage throws; in any closed state the stored failure or
            // a SocketException is thrown.
            switch (getState()) {
            case STATE_HANDSHAKE:
                performInitialHandshake();
                continue;
            case STATE_DATA:
            case STATE_RENEGOTIATE:
                break waitForHandshake;
            case STATE_ERROR:
                failWithMessage((byte) 0, decodeString(""));
                continue;
            case STATE_SENT_CLOSE:
            case STATE_CLOSED:
            case STATE_APP_CLOSED:
                if (failure != null)
                    throw failure;
                throw new SocketException(decodeString(""));
            default:
                throw new SSLProtocolException(decodeString(""));
            }
        }
        // writeLock keeps MAC, encryption and flush of one record together, so records from
        // different threads never interleave and the write cipher cannot change partway through a
        // record.
        synchronized (writeLock) {
            if (!record.isEmpty()) {
                // The MAC is computed before encryption, matching the read side, which decrypts
                // first and verifies the MAC afterwards.
                record.writeMessage(writeMac);
                record.encryptPayload(writeCipher);
                record.flushRecord(socketOutput);
                if (awaitingAppData
                        && record.getContentType() == 23)
                    awaitingAppData = false;
            }
        }
    }

    /**
     * True only when the version is TLS 1.0 or older, the write cipher uses padding, an
     * application record has already gone out under that cipher, and DebugFlags.verbose is set.
     */
    public boolean needsCbcSplit() {
        synchronized (writeLock) {
            return protocolVersion.code <= ProtocolVersion.TLS10.code
                    && writeCipher.isPadded() && !awaitingAppData
                    && DebugFlags.verbose;
        }
    }

    /**
     * A read in STATE_HANDSHAKE first completes the initial handshake; then records are processed
     * until one carries application data or the socket reaches a terminal state.
     */
    public void readApplicationData(RecordInputStream record)
            throws IOException {
        if (getState() == STATE_HANDSHAKE)
            performInitialHandshake();
        processInput(record, true);
    }

    /**
     * Reads and dispatches records until the state is CLOSED, ERROR or APP_CLOSED. With
     * expectingData true it returns when an application record is marked on the stream; with it
     * false (initial handshake) it returns as soon as the state reaches DATA.
     */
    private void processInput(RecordInputStream record, boolean expectingData)
            throws IOException {
        synchronized (readLock) {
            int currentState;
            while ((currentState = getState()) != STATE_CLOSED
                    && currentState != STATE_ERROR
                    && currentState != STATE_APP_CLOSED) {
                try {
                    // Cleared before each read so that a record left over from an earlier call is
                    // never taken as new application data.
                    record.setHasAppData(false);
                    record.readRecord(socketInput, socketOutput);
                } catch (SSLProtocolException err) {
                    // A protocol error first sends fatal alert 10 and closes through
                    // failWithCause; that call always throws, so its exception is dropped and the
                    // original is thrown instead.
                    try {
                        failWithCause((byte) 10, err);
                    } catch (IOException err2) {
                    }
                    throw err;
                } catch (EOFException err) {
                    // EOF while the state is START or HANDSHAKE, or whenever requireCloseNotify is
                    // set, is an error. Otherwise it counts as the peer closing:
                    // closeInternal(false) moves the state to CLOSED, so the loop ends on its next
                    // test.
                    boolean handshaking = getState() <= STATE_HANDSHAKE;
                    boolean rethrow = requireCloseNotify || handshaking;
                    if (debugLogger != null
                            && DebugLogger.isEnabled(decodeString(""))) {
                        System.out
                                .println(new StringBuffer()
                                        .append(threadName())
                                        .append(decodeString(""))
                                        .append(rethrow ? decodeString("") : decodeString("")).toString());
                    }
                    if (rethrow) {
                        SSLException eofFailure = null;
                        if (handshaking) {
                            eofFailure = new SSLHandshakeException(decodeString(""));
                        } else {
                            eofFailure = new SSLProtocolException(decodeString(""));
                        }
                        eofFailure.initCause(err);
                        throw eofFailure;
                    }
                    closeInternal(false);
                    continue;
                }
                // A padding failure still runs the MAC check, then fails with alert 40 for a
                // handshake record or 20 for any other; failHandshake always throws, so processing
                // of this record stops there.
                try {
                    record.decrypt(readCipher);
                } catch (BadPaddingException err) {
                    record.verifyAndStripMac(readMac);
                    byte alert = record.peekContentType() == 22 ? (byte) 40
                            : (byte) 20;
                    failHandshake(alert, decodeString(""),
                            err);
                }
                // A record whose MAC does not verify is fatal, with the same split between alert
                // 40 for handshake records and 20 otherwise.
                if (!record.verifyAndStripMac(readMac))
                    if (record.peekContentType() == 22)
                        failWithMessage((byte) 40, decodeString("")); else
                        failWithMessage((byte) 20, decodeString(""));
                // Dispatch holds this object's monitor because it reads and changes state, session
                // and handshaker, which the synchronized setters also touch.
                synchronized (this) {
                    switch (record.peekContentType()) {
                    case 20:
                        // A change-cipher-spec record is accepted only during a handshake or
                        // renegotiation, and only if it holds exactly one byte equal to 1;
                        // anything else fails with alert 10 and the state in the message.
                        if (((state != STATE_HANDSHAKE) && (state != STATE_RENEGOTIATE))
                                || (record.available() != 1)
                                || (record.read() != 1))
                            failWithMessage((byte) 10, decodeString("")
                                    + state);
                        activateReadCipher();
                        ccsReceived = true;
                        break;
                    case 21:
                        processAlert(record);
                        break;
                    case 22:
                        // A handshake record arriving in STATE_DATA starts a peer-initiated
                        // renegotiation here; during a handshake the call does nothing.
                        initHandshaker();
                        ccsReceived = false;
                        handshaker.processInput(record);
                        // When the handshake completes, the new session replaces the old one, the
                        // handshaker is released and the state returns to DATA. Listeners get a
                        // copy of the map, so adding or removing one later does not affect this
                        // notification.
                        if (handshaker.isHandshakeDone()) {
                            session = handshaker.getSession();
                            lastSessionId = session.getSessionId();
                            handshaker = null;
                            state = STATE_DATA;
                            if (handshakeListeners != null) {
                                HandshakeCompletedEvent event = new HandshakeCompletedEvent(
                                        this, session);
                                new HandshakeNotifier(new HashMap(handshakeListeners)
                                        .entrySet(), event).start();
                            }
                        }
                        if (!expectingData
                                && state == STATE_DATA)
                            return;
                        break;
                    case 23:
                        // Application data is accepted in DATA, RENEGOTIATE and SENT_CLOSE. It is
                        // refused between a change-cipher-spec and the next handshake record, and
                        // refused when the caller is only driving a handshake.
                        if ((state == STATE_DATA) || state == STATE_RENEGOTIATE || state == STATE_SENT_CLOSE) {
                            if (ccsReceived)
                                throw new SSLProtocolException(decodeString(""));
                            if (!expectingData)
                                throw new SSLException(decodeString(""));
                            record.setHasAppData(true);
                            return;
                        }
                        throw new SSLProtocolException(decodeString("")
                                + state);
                    // Records of any other content type are logged and skipped.
                    default:
                        if (debugLogger != null
                                && DebugLogger.isEnabled(decodeString(""))) {
                            System.out.println(new StringBuffer()
                                    .append(threadName())
                                    .append(decodeString("")).append(record.peekContentType()).toString());
                        }
                        break;
                    }
                }
            }
            // Reached only once a terminal state ends the loop, so the application stream is
            // closed before the call returns.
            record.close();
            return;
        }
    }

    public SSLInputStream getAppInputStream() {
        return appInputStream;
    }

    /**
     * Builds the handshaker if none exists yet, and assumes server mode when it casts the result.
     */
    ServerHandshaker getServerHandshaker() throws SSLException {
        initHandshaker();
        return (ServerHandshaker) handshaker;
    }

    /**
     * Idempotent while a handshake is running. From START it begins the initial handshake and from
     * DATA a renegotiation; any other state throws IllegalStateException.
     */
    private void initHandshaker() {
        switch (state) {
        case STATE_START:
        case STATE_DATA:
            if (state == STATE_START)
                state = STATE_HANDSHAKE;
            else
                state = STATE_RENEGOTIATE;
            boolean renegotiating = false;
            if (state == STATE_RENEGOTIATE) {
                renegotiating = true;
                if (debugLogger != null
                        && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(new StringBuffer().append(threadName())
                            .append(decodeString("")).toString());
                }
            }
            if (serverMode)
                handshaker = new ServerHandshaker(this, context,
                        enabledProtocols, clientAuth, renegotiating);
            else
                handshaker = new ClientHandshaker(this, context,
                        enabledProtocols, renegotiating);
            // A client's first handshake adds the SCSV suite when restrictCipherSuites is set; a
            // renegotiation strips SCSV if the list holds it; every other case uses the list
            // unchanged.
            if (!serverMode && restrictCipherSuites && !renegotiating)
                handshaker.enabledCipherSuites = enabledCipherSuites.withScsv();
            else if (renegotiating
                    && enabledCipherSuites
                            .contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV))
                handshaker.enabledCipherSuites = enabledCipherSuites.withoutScsv();
            else
                handshaker.enabledCipherSuites = enabledCipherSuites;
            handshaker.setEnableSessionCreation(enableSessionCreation);
            // A renegotiation keeps the version already negotiated, for both the records and the
            // hello, rather than offering a fresh one.
            if (state == STATE_RENEGOTIATE) {
                handshaker.output.record.setVersion(protocolVersion);
                handshaker.output.record.setHelloVersion(protocolVersion);
            }
            return;
        case STATE_HANDSHAKE:
        case STATE_RENEGOTIATE:
            return;
        default:
            throw new IllegalStateException(decodeString(""));
        }
    }

    /**
     * Rechecks the state under handshakeLock because another thread may have finished the
     * handshake while this one waited. The temporary record stream shares the handshake hash and
     * version of the application input buffer, so handshake messages read here are hashed in the
     * same place.
     */
    private void performInitialHandshake() throws IOException {
        synchronized (handshakeLock) {
            if (getState() == STATE_HANDSHAKE) {
                RecordInputStream record = new RecordInputStream();
                record.setHandshakeHash(appInputStream.plainBuffer.getHandshakeHash());
                record.setVersion(appInputStream.plainBuffer.getVersion());
                record.clearFirstRecord();
                kickstartHandshake();
                // expectingData is false, so processInput returns once the state reaches DATA, and
                // application data arriving before then is an error.
                processInput(record, false);
            }
        }
    }

    /**
     * Rejects sockets that are not connected, closed or have sent close-notify. Any failure goes
     * to handleException, which records it and sends an alert as well as rethrowing.
     */
    public void startHandshake() throws IOException {
        checkWritable();
        try {
            if (getState() == STATE_HANDSHAKE)
                performInitialHandshake();
            else
                kickstartHandshake();
        } catch (Exception err) {
            handleException(err);
        }
    }

    /**
     * From DATA this sets up a renegotiation, while in RENEGOTIATE one is already under way and
     * nothing is sent. A client always sends its first message; a server stays silent in the
     * initial handshake and only sends when renegotiating, then resets the handshake hash.
     */
    private synchronized void kickstartHandshake() throws IOException {
        switch (state) {
        case STATE_START:
            throw new SocketException(decodeString(""));
        case STATE_HANDSHAKE:
            break;
        case STATE_DATA:
            initHandshaker();
            break;
        case STATE_RENEGOTIATE:
            return;
        default:
            throw new SocketException(decodeString(""));
        }
        if (!handshaker.isHandshakeStarted())
            if (handshaker instanceof ClientHandshaker) {
                handshaker.sendHandshake();
            } else {
                if (state == STATE_HANDSHAKE)
                    return;
                handshaker.sendHandshake();
                handshaker.handshakeHash.reset();
            }
    }

    /**
     * True only after close() has finished; a socket closed by the peer or by an error reports
     * false here.
     */
    public boolean isClosed() {
        return getState() == STATE_APP_CLOSED;
    }

    /**
     * Returns false while the socket can still move data, true when it is closed without a
     * recorded failure, and throws when it is unconnected, closed by the application, or closed
     * after a failure (wrapping that failure).
     */
    public boolean checkClosed() throws IOException {
        switch (getState()) {
        case STATE_START:
            throw new SocketException(decodeString(""));
        case STATE_HANDSHAKE:
        case STATE_DATA:
        case STATE_RENEGOTIATE:
        case STATE_SENT_CLOSE:
            return false;
        case STATE_APP_CLOSED:
            throw new SocketException(decodeString(""));
        }
        if (failure == null)
            return true;
        IOException closedFailure = new SSLException(decodeString("")
                + failure);
        closedFailure.initCause(failure);
        throw closedFailure;
    }

    /**
     * Writing is also refused once this side has sent close-notify, even though checkClosed still
     * reports the socket as open.
     */
    public void checkWritable() throws IOException {
        if (!checkClosed()) {
            if (getState() != STATE_SENT_CLOSE)
                return;
        }
        throw new SocketException(decodeString(""));
    }

    /**
     * Closes the transport: this socket itself, or the wrapped socket when layered, regardless of
     * autoClose.
     */
    private void closeSocket() throws IOException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).toString());
        }
        if (baseSocket == this)
            super.close();
        else
            baseSocket.close();
    }

    /**
     * APP_CLOSED is set after closeInternal, which itself leaves CLOSED, so isClosed and the
     * stream getters can tell a close by the application from one caused by the peer or an error.
     */
    public void close() throws IOException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).toString());
        }
        closeInternal(true);
        setState(STATE_APP_CLOSED);
    }

    /**
     * Every path, including the early returns, passes through the finally block, which moves the
     * state to CLOSED unless it is already APP_CLOSED and wakes threads waiting in the loop below.
     * Closing a socket still in STATE_START therefore also ends in CLOSED.
     */
    private void closeInternal(boolean selfInitiated) throws IOException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).append(selfInitiated).append("")
                    .toString());
        }
        int currentState = getState();
        try {
            switch (currentState) {
            case STATE_START:
            case STATE_CLOSED:
            case STATE_APP_CLOSED:
                return;
            case STATE_ERROR:
                closeSocket();
                return;
            default:
                // The state is read again under the monitor because another thread may have closed
                // or failed the socket meanwhile. Only the thread that finds neither SENT_CLOSE
                // nor a terminal state sends the close-notify warning and claims SENT_CLOSE.
                synchronized (this) {
                    currentState = getState();
                    if (currentState == STATE_CLOSED) {
                        return;
                    }
                    if (currentState == STATE_ERROR) {
                        return;
                    }
                    if (currentState == STATE_APP_CLOSED) {
                        return;
                    }
                    if (currentState != STATE_SENT_CLOSE
                            && isConnected()) {
                        sendWarningAlert((byte) 0);
                        state = STATE_SENT_CLOSE;
                    }
                }
                // The local value is SENT_CLOSE only if another thread sent close-notify first. A
                // peer-initiated close then returns at once, while a close by this side waits
                // until that thread's finally block reaches CLOSED or APP_CLOSED.
                if (currentState == STATE_SENT_CLOSE) {
                    if (debugLogger != null
                            && DebugLogger.isEnabled(decodeString(""))) {
                        System.out.println(new StringBuffer().append(threadName()).append(decodeString("")).append(getState()).toString());
                    }
                    if (!selfInitiated)
                        return;
                    // another thread is closing; wait until it has finished
                    synchronized (this) {
                        while (state < STATE_CLOSED)
                            try {
                                wait();
                            } catch (InterruptedException err) {
                            }
                    }
                    if (debugLogger != null
                            && DebugLogger.isEnabled(decodeString(""))) {
                        System.out.println(new StringBuffer().append(threadName()).append(decodeString("")).append(getState()).toString());
                    }
                    return;
                }
                // A layered socket without autoClose keeps the wrapped socket open; on a close by
                // this side it instead reads until the peer's close-notify arrives, discarding any
                // errors.
                if (baseSocket == this)
                    super.close();
                else if (autoClose)
                    baseSocket.close();
                else if (selfInitiated)
                    readUntilClosed(false);
                // Renegotiation data and the last session ID are cleared so they cannot carry over
                // into any later use of this socket.
                lastSessionId = null;
                secureRenegotiation = false;
                clientVerifyData = null;
                serverVerifyData = null;
                peerCertDigest = null;
                return;
            }
        } finally {
            synchronized (this) {
                state = state == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CLOSED;
                notifyAll();
            }
        }
    }

    /**
     * Calls processInput repeatedly until the state is CLOSED, ERROR or APP_CLOSED, so a
     * close-notify or an EOF from the peer ends the loop. I/O errors are logged and rethrown only
     * when rethrow is true.
     */
    public void readUntilClosed(boolean rethrow) throws IOException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).append(getState()).toString());
        }
        try {
            RecordInputStream record = new RecordInputStream();
            int currentState;
            while ((currentState = getState()) != STATE_CLOSED
                    && currentState != STATE_ERROR
                    && currentState != STATE_APP_CLOSED) {
                processInput(record, true);
            }
        } catch (IOException err) {
            if (debugLogger != null
                    && DebugLogger.isEnabled(decodeString(""))) {
                System.out.println(new StringBuffer().append(threadName())
                        .append(decodeString("")).append(err).toString());
            }
            if (rethrow)
                throw err;
        }
    }

    /**
     * Interrupted I/O is passed through without failing the socket. Once a failure is recorded,
     * later errors are rethrown, and non-I/O exceptions are wrapped with alert 80.
     */
    public synchronized void handleException(Exception cause)
            throws IOException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).append(cause.toString())
                    .toString());
        }
        if (cause instanceof InterruptedIOException) {
            throw (IOException) cause;
        }
        if (failure != null)
            if (cause instanceof IOException)
                throw (IOException) cause;
            else
                throw newSSLException((byte) 80, cause, decodeString(""));
        boolean isSslException = cause instanceof SSLException;
        // A plain IOException fails the socket with alert 10, then is rethrown itself rather than
        // the recorded failure.
        if (!isSslException && cause instanceof IOException) {
            try {
                failWithCause((byte) 10, cause);
            } catch (IOException err) {
            }
            throw (IOException) cause;
        }
        // Alert choice: SSLHandshakeException gives 40, any other SSLException gives 10, and any
        // other exception gives 80. failWithCause then throws the recorded failure.
        int alert = 80;
        if (isSslException) {
            if (cause instanceof SSLHandshakeException)
                alert = 40;
            else
                alert = 10;
        }
        failWithCause((byte) alert, cause);
    }

    /**
     * Level 1 is the warning level; fatal alerts use level 2 and are sent only by failHandshake.
     */
    public void sendWarningAlert(byte desc) {
        sendAlertRecord((byte) 1, desc);
    }

    public synchronized void failWithMessage(byte desc,
            String message) throws IOException {
        failHandshake(desc, message, null);
    }

    public synchronized void failWithCause(byte desc,
            Throwable cause) throws IOException {
        failHandshake(desc, null, cause);
    }

    /**
     * Always throws. Only the first failure sends an alert and is recorded; later calls just close
     * again and rethrow that first failure. Unread input already available during the initial
     * handshake is skipped before the alert goes out.
     */
    public synchronized void failHandshake(byte desc,
            String message, Throwable cause) throws IOException {
        if (appInputStream != null && appInputStream.plainBuffer != null)
            appInputStream.plainBuffer.close();
        session.invalidate();
        int previousState = state;
        // ERROR is set before the alert is written so that writeRecord cannot re-enter the
        // handshake, and the state stays below CLOSED so sendAlertRecord still sends.
        state = STATE_ERROR;
        if (failure == null) {
            if (previousState == STATE_HANDSHAKE)
                socketInput.skip(socketInput.available());
            sendAlertRecord((byte) 2, desc);
            // An SSLException cause is kept as it is; anything else is wrapped together with the
            // alert code and message.
            if (cause instanceof SSLException)
                failure = (SSLException) cause;
            else
                failure = newSSLException(desc, cause, message);
        }
        closeSocket();
        lastSessionId = null;
        secureRenegotiation = false;
        clientVerifyData = null;
        serverVerifyData = null;
        peerCertDigest = null;
        // The state is restored to APP_CLOSED if the application had already closed, otherwise
        // CLOSED, so isClosed keeps its meaning after a failure.
        state = (previousState == STATE_APP_CLOSED ? STATE_APP_CLOSED : STATE_CLOSED);
        throw failure;
    }

    /**
     * Reads a two-byte alert, level then description. A description read as -1 (end of record, or
     * byte 0xFF) fails with alert 47.
     */
    private void processAlert(RecordInputStream record) throws IOException {
        byte level = (byte) record.read();
        byte description = (byte) record.read();
        if (description == -1)
            failWithMessage((byte) 47, decodeString(""));
        if (debugLogger != null
                && (DebugLogger.isEnabled(decodeString("")) || DebugLogger
                        .isEnabled(decodeString("")))) {
            synchronized (System.out) {
                System.out.print(threadName());
                System.out.print(new StringBuffer().append(decodeString("")).append(protocolVersion).append(decodeString("")).toString());
                if (level == 2)
                    System.out.print(decodeString(""));
                else if (level == 1) {
                    System.out.print(decodeString(""));
                } else {
                    System.out.print(new StringBuffer().append(decodeString("")).append((int) (level & 0xFF)).append(decodeString("")).toString());
                }
                System.out.println(alertDescription(description));
            }
        }
        // A warning with description 0 is the peer's close: fatal during the initial handshake,
        // otherwise a peer-initiated close. Other warnings go to the active handshaker and are
        // ignored when none is active.
        if (level == 1) {
            if (description == 0) {
                if (state == STATE_HANDSHAKE)
                    failWithMessage((byte) 10, decodeString(""));
                else
                    closeInternal(false);
            } else if (handshaker != null)
                handshaker.handleAlert(description);
        } else {
            // Any level other than 1 is fatal. The alert exception is stored first, so the
            // failWithMessage call below finds a failure already set: it sends no alert back,
            // closes, and throws the peer's alert.
            String message = decodeString("")
                    + alertDescription(description);
            if (failure == null)
                failure = newAlertException(description, message);
            failWithMessage((byte) 10, message);
        }
    }

    /**
     * Once the state is CLOSED or APP_CLOSED, alerts are no longer sent. Write errors are only
     * logged, so sending an alert never throws to the caller.
     */
    private void sendAlertRecord(byte level, byte description) {
        if (state >= STATE_CLOSED)
            return;
        RecordOutput record = new RecordOutput((byte) 21);
        record.setVersion(protocolVersion);
        boolean debug = debugLogger != null
                && DebugLogger.isEnabled(decodeString(""));
        if (debug)
            synchronized (System.out) {
                System.out.print(threadName());
                System.out.print(new StringBuffer().append(decodeString("")).append(protocolVersion).append(decodeString("")).toString());
                if (level == 2)
                    System.out.print(decodeString(""));
                else if (level == 1) {
                    System.out.print(decodeString(""));
                } else {
                    System.out.print(new StringBuffer().append(decodeString("")).append((int) (level & 0xFF)).append(decodeString("")).toString());
                }
                System.out.println(new StringBuffer().append(decodeString("")).append(alertDescription(description)).toString());
            }
        record.write(level);
        record.write(description);
        try {
            writeRecord(record);
        } catch (IOException err) {
            if (debug) {
                System.out.println(new StringBuffer()
                        .append(threadName())
                        .append(decodeString("")).append(err).toString());
            }
        }
    }

    /**
     * Only valid mid-handshake, because the new cipher and MAC come from the active handshaker; a
     * missing algorithm is rethrown as SSLException with the original cause.
     */
    private void activateReadCipher() throws SSLException {
        if ((state != STATE_HANDSHAKE)
                && (state != STATE_RENEGOTIATE))
            throw new SSLProtocolException(decodeString(""));
        try {
            readCipher = handshaker.createReadCipher();
            readMac = handshaker.createReadMac();
        } catch (NoSuchAlgorithmException err) {
            throw (SSLException) new SSLException(decodeString(""))
                    .initCause(err);
        }
    }

    public void activateWriteCipher() throws SSLException {
        if ((state != STATE_HANDSHAKE)
                && (state != STATE_RENEGOTIATE))
            throw new SSLProtocolException(decodeString(""));
        try {
            writeCipher = handshaker.createWriteCipher();
            writeMac = handshaker.createWriteMac();
        } catch (NoSuchAlgorithmException err) {
            throw (SSLException) new SSLException(decodeString(""))
                    .initCause(err);
        }
        // Reset so that needsCbcSplit treats the next application record as the first under the
        // new write cipher.
        awaitingAppData = true;
    }

    /**
     * The application output record's version is updated at the same time, so later data records
     * carry the negotiated version.
     */
    public synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        appOutputStream.record.setVersion(version);
    }

    /**
     * The name given to the constructor is used as it is; otherwise it is looked up once from the
     * connected address and cached.
     */
    public synchronized String getPeerHostName() {
        if (hostName == null)
            hostName = getInetAddress().getHostName();
        return hostName;
    }

    protected synchronized int availableInput() throws IOException {
        return socketInput.available();
    }

    /**
     * The application streams are refused once closed by the application, and before the socket is
     * connected.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (isClosed())
            throw new SocketException(decodeString(""));
        if (state == STATE_START)
            throw new SocketException(decodeString(""));
        return appInputStream;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (isClosed())
            throw new SocketException(decodeString(""));
        if (state == STATE_START)
            throw new SocketException(decodeString(""));
        return appOutputStream;
    }

    /**
     * Starts the handshake if none has run yet, logging any failure instead of throwing. Until a
     * handshake completes, the session returned is SessionImpl.INVALID.
     */
    public SSLSession getSession() {
        if (getState() == STATE_HANDSHAKE)
            try {
                startHandshake();
            } catch (IOException err) {
                if (debugLogger != null
                        && DebugLogger.isEnabled(decodeString(""))) {
                    System.out.println(new StringBuffer().append(threadName())
                            .append(decodeString("")).append(err).toString());
                }
            }
        synchronized (this) {
            return session;
        }
    }

    /**
     * This and the client-auth, cipher-suite and protocol setters reach a handshaker only if it
     * has not begun; otherwise the new value applies from the next handshake.
     */
    public synchronized void setEnableSessionCreation(boolean enabled) {
        enableSessionCreation = enabled;
        if (handshaker != null && !handshaker.isHandshakeStarted())
            handshaker.setEnableSessionCreation(enableSessionCreation);
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public synchronized void setNeedClientAuth(boolean need) {
        clientAuth = need ? CLIENT_AUTH_NEEDED : CLIENT_AUTH_NONE;
        if ((handshaker != null)
                && ((handshaker instanceof ServerHandshaker))
                && (!handshaker.isHandshakeStarted()))
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuth);
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuth == CLIENT_AUTH_NEEDED;
    }

    public synchronized void setWantClientAuth(boolean want) {
        clientAuth = want ? CLIENT_AUTH_WANTED : CLIENT_AUTH_NONE;
        if ((handshaker != null)
                && ((handshaker instanceof ServerHandshaker))
                && (!handshaker.isHandshakeStarted()))
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuth);
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuth == CLIENT_AUTH_WANTED;
    }

    /**
     * The role may change before connecting, or after connecting while the handshaker has not
     * started. In that case the state goes back to START so initHandshaker builds a handshaker for
     * the new role and returns to HANDSHAKE; otherwise IllegalArgumentException is thrown.
     */
    public synchronized void setUseClientMode(boolean useClientMode) {
        switch (state) {
        case STATE_START:
            serverMode = !useClientMode;
            break;
        case STATE_HANDSHAKE:
            if ((handshaker != null)
                    && (!handshaker.isHandshakeStarted())) {
                serverMode = !useClientMode;
                state = STATE_START;
                initHandshaker();
                break;
            }
            // the handshake has begun: fall through
        default:
            if (debugLogger != null
                    && DebugLogger.isEnabled(decodeString(""))) {
                System.out.println(new StringBuffer().append(threadName()).append(decodeString("")).append(state).toString());
            }
            throw new IllegalArgumentException(decodeString(""));
        }
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public String[] getSupportedCipherSuites() {
        CipherSuiteList.warmUp();
        return CipherSuiteList.getAllUsable().getNames();
    }

    /**
     * Mirrors the SCSV rule of initHandshaker for a client's first handshake, but does not strip
     * SCSV when a renegotiation is pending.
     */
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
        if ((handshaker != null) && (!handshaker.isHandshakeStarted())) {
            if ((!serverMode && restrictCipherSuites)
                    && (state != STATE_RENEGOTIATE))
                handshaker.enabledCipherSuites = enabledCipherSuites.withScsv();
            else
                handshaker.enabledCipherSuites = enabledCipherSuites;
        }
    }

    /**
     * SCSV is removed before the names are returned, so callers never see the suite that
     * initHandshaker may add.
     */
    public synchronized String[] getEnabledCipherSuites() {
        CipherSuiteList suites = enabledCipherSuites;
        suites = suites.withoutScsv();
        return suites.getNames();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultList().getProtocols();
    }

    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
        if ((handshaker != null) && (!handshaker.isHandshakeStarted()))
            handshaker.initParams(enabledProtocols);
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.getProtocols();
    }

    /**
     * The timeout goes to the socket that actually reads, which is the wrapped one when layered.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        if (debugLogger != null
                && DebugLogger.isEnabled(decodeString(""))) {
            System.out.println(new StringBuffer().append(threadName())
                    .append(decodeString("")).append(timeout).append(decodeString("")).toString());
        }
        if (baseSocket == this)
            super.setSoTimeout(timeout);
        else
            baseSocket.setSoTimeout(timeout);
    }

    /**
     * Captures the caller's access context, so the listener later runs with the permissions of
     * whoever registered it. Adding the same listener again replaces its stored context; null is
     * rejected.
     */
    public synchronized void addHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException(decodeString(""));
        if (handshakeListeners == null)
            handshakeListeners = new HashMap<HandshakeCompletedListener, AccessControlContext>(
                    4);
        handshakeListeners.put(listener, AccessController.getContext());
    }

    /**
     * Throws when no listener is registered or the given one is absent. The map is dropped when it
     * becomes empty, so handshake completion then starts no notifier thread.
     */
    public synchronized void removeHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        if (handshakeListeners == null)
            throw new IllegalArgumentException(decodeString(""));
        if (handshakeListeners.remove(listener) == null)
            throw new IllegalArgumentException(decodeString(""));
        if (handshakeListeners.isEmpty())
            handshakeListeners = null;
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Shows the hash code in hexadecimal, the session's cipher suite, and the description of the
     * underlying socket.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(80);
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append("");
        buffer.append(session.getCipherSuite());
        buffer.append(decodeString(""));
        if (baseSocket == this)
            buffer.append(super.toString());
        else
            buffer.append(baseSocket.toString());
        buffer.append("");
        return buffer.toString();
    }

    public Object getWriteLock() {
        return writeLock;
    }

    public String getRemoteAddress() {
        return getInetAddress().getHostAddress();
    }

    /**
     * Stays null until a handshake completes, and is cleared again by any close or failure.
     */
    public OpaqueBytes getSessionIdBytes() {
        return lastSessionId;
    }

    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    /**
     * The verify-data and digest setters copy their arrays, while the getters return the stored
     * arrays directly; a null argument fails with NullPointerException.
     */
    public void setClientVerifyData(byte[] data) {
        clientVerifyData = new byte[data.length];
        System.arraycopy(data, 0, clientVerifyData, 0, data.length);
    }

    public void setServerVerifyData(byte[] data) {
        serverVerifyData = new byte[data.length];
        System.arraycopy(data, 0, serverVerifyData, 0, data.length);
    }

    public byte[] getPeerCertDigest() {
        return peerCertDigest;
    }

    public void setPeerCertDigest(byte[] digest) {
        peerCertDigest = new byte[digest.length];
        System.arraycopy(digest, 0, peerCertDigest, 0, digest.length);
    }

    // each character is XORed with a five-value rotating key
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            // Example: index 7 gives 7 % 5 = 2, so that character is XORed with 110; XOR undoes
            // itself, so applying the same keys restores the input.
            switch (i % 5) {
            case 0:
                key = 20;
                break;
            case 1:
                key = 80;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 102;
                break;
            default:
                key = 71;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

    static {
        if (debugLogger != null) {
            if (DebugLogger.isEnabled(decodeString(""))) {
                if (DebugFlags.verbose)
                    System.out.println(decodeString(""));
                else
                    System.out.println(decodeString(""));
            }
        }
        // The property is read inside doPrivileged, so the lookup succeeds even when calling code
        // lacks permission to read system properties.
        String propertyValue = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperties().getProperty(decode(""));
                    }

                    // each character is XORed with a five-value rotating key
                    private String decode(String encoded) {
                        char[] chars = encoded.toCharArray();
                        int length = chars.length;
                        int i = 0;
                        while (i < length) {
                            int key;
                            switch (i % 5) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 101;
                                break;
                            case 2:
                                key = 13;
                                break;
                            case 3:
                                key = 23;
                                break;
                            default:
                                key = 50;
                                break;
                            }
                            chars[i] = (char) (chars[i] ^ key);
                            i++;
                        }
                        return new String(chars);
                    }
                });
        // The flag is true when the property is absent or differs, ignoring case, from the value
        // it is compared against; only that one value turns the flag off.
        if (propertyValue != null)
            restrictCipherSuites = !propertyValue.equalsIgnoreCase(decodeString(""));
        else
            restrictCipherSuites = true;
        if (debugLogger != null) {
            if (DebugLogger.isEnabled(decodeString(""))) {
                if (restrictCipherSuites)
                    System.out.println(decodeString(""));
                else
                    System.out.println(decodeString(""));
            }
        }
    }

    /**
     * Daemon-free worker thread that delivers one completion event to each listener so that
     * listener code never runs on the thread reading records.
     */
    private static class HandshakeNotifier extends Thread {
        private Set listeners;

        private HandshakeCompletedEvent event;

        HandshakeNotifier(Set listenerEntries,
                HandshakeCompletedEvent completedEvent) {
            super(decode(""));
            listeners = listenerEntries;
            event = completedEvent;
        }

        /**
         * Each listener runs with the access context stored for it. A runtime exception from any
         * listener ends this thread, so later listeners in the set are not called.
         */
        public void run() {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                final HandshakeCompletedListener listener = (HandshakeCompletedListener) entry
                        .getKey();
                AccessControlContext accessContext = (AccessControlContext) entry
                        .getValue();
                PrivilegedAction action = new PrivilegedAction() {
                    public Object run() {
                        listener.handshakeCompleted(getEvent(HandshakeNotifier.this));
                        return null;
                    }

                };
                AccessController.doPrivileged(action, accessContext);
            }
        }

        /**
         * Static accessor that lets the anonymous action reach the event field of the enclosing
         * notifier.
         */
        static HandshakeCompletedEvent getEvent(HandshakeNotifier notifier) {
            return notifier.event;
        }

        // each character is XORed with a five-value rotating key
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int i = 0;
            while (i < length) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 36;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            return new String(chars);
        }
    }
}
