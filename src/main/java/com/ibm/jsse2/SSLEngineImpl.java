/*
 * Implements a TLS/SSL engine that turns application bytes into protected records and back, using
 * ByteBuffers the caller supplies and driven by the integer state field. wrap() either hands
 * queued handshake output from recordBuffer to the caller or, once keys exist, packs application
 * data through wrapRecords(). unwrap() parses one inbound record in unwrapRecords() and routes it
 * by content type to the alert handler, the current handshaker, the cipher switch, or the caller's
 * buffers. A handshaker, rebuilt by createHandshaker() for the first handshake and for each
 * renegotiation, supplies the keys that setupInbound() and activateWriteCipher() install, and
 * hands over its session when finished. Failures pass through failHandshake(), which queues a
 * fatal alert, remembers the first error and closes the engine.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.MultiBufferInputStream;

/**
 * State lives in instance fields: some methods synchronize on this object to read or change it,
 * while record output and the CBC split decision synchronize on the separate lock object, so
 * outbound records are built one at a time.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements EngineCallbacks {

    /**
     * Holds one of the STATE_ constants below, and their numeric order matters: writeAlert() skips
     * when state is at least STATE_CLOSED, and running out of input counts as a handshake failure
     * only while state is at most STATE_START.
     */
    private int state;

    /**
     * Set only after writeAlert() succeeds; the public close methods check it so that no close
     * alert is queued once any alert has gone out.
     */
    private boolean alertSent;

    /**
     * True from an inbound ChangeCipherSpec until the next handshake record; while it is set,
     * inbound application data is rejected with a protocol exception.
     */
    private boolean changeCipherPending;

    /**
     * Once shutdownInbound() sets it, it is never cleared, so later calls do nothing; while it is
     * false, unwrap() in a closing state still reads a non-empty source.
     */
    private boolean inboundDone;

    /**
     * Set by shutdownOutbound() and by isOutboundDone() once the state is CLOSED; in
     * STATE_CLOSING, wrap() packs new application data only while this is false.
     */
    private boolean outboundDone;

    /**
     * The first error that failed the engine. failHandshake() keeps the earliest one and
     * checkClosed() rethrows it wrapped; a non-null value makes a second failure shut everything
     * down instead of sending another alert.
     */
    private SSLException handshakeError;

    /**
     * Holds CLIENT_AUTH_NONE, _WANT or _NEED; need and want exclude each other because each setter
     * overwrites the whole value.
     */
    private byte clientAuthMode;

    /**
     * Starts as the library default; setEnabledCipherSuites() replaces it, and createHandshaker()
     * derives each handshaker's list from it.
     */
    private CipherSuiteList enabledSuites;

    /**
     * Copied into each new handshaker and into a current one that has not started.
     */
    private boolean sessionCreation = true;

    /**
     * False by default, so init() builds a client handshaker unless setUseClientMode(false) is
     * called before the handshake starts.
     */
    private boolean serverMode;

    /**
     * Guards record output: writeRecord(), needsCbcSplit() and wrapRecords() all synchronize on
     * this object rather than on the engine.
     */
    private Object lock;

    /**
     * The read and write MACs and ciphers start as the null variants set in init(), so records
     * before the first ChangeCipherSpec are neither MACed nor encrypted; setupInbound() and
     * activateWriteCipher() replace them.
     */
    private SslMac readMac;

    private SslMac writeMac;

    private CipherMode readCipher;

    private CipherMode writeCipher;

    /**
     * Supplies the enabled protocols in init() and is passed to every handshaker.
     */
    private SSLContextImpl context;

    /**
     * Set when a handshaker reports FINISHED while output is still queued, or while this side
     * still waits on the peer; the next wrap that empties recordBuffer then reports HS_FINISHED
     * and adopts the session.
     */
    private boolean finishPending;

    /**
     * SessionImpl.INVALID until a handshake finishes; after that it is replaced from the
     * handshaker, and failHandshake() invalidates it.
     */
    private SessionImpl session;

    /**
     * Null after a completed handshake; getDelegatedTask() and getHandshakeStatus() treat null as
     * no handshake in progress.
     */
    private HandshakeState handshaker;

    /**
     * Session id of the last handshake completed in unwrapRecords(); either shutdown method clears
     * it.
     */
    private OpaqueBytes lastSessionId;

    /**
     * Renegotiation data shared with the handshaker through the getters and setters at the end of
     * the class; both shutdown methods reset these fields.
     */
    private boolean secureRenegotiation;

    private byte[] clientVerifyData;

    private byte[] serverVerifyData;

    private byte[] peerCertDigest;

    /**
     * Holds encoded outbound records until wrap() drains them into the caller's buffer; whether it
     * is empty decides most NEED_WRAP results.
     */
    private RecordBuffer recordBuffer;

    /**
     * Its plainBuffer is the record input that both unwrap() forms pass to unwrapRecords().
     */
    private SSLInputStream recordReader;

    /**
     * Its record accumulates outbound application data in wrapRecords(); setProtocolVersion()
     * keeps that record's version in step.
     */
    private RecordWriter recordWriter;

    private ProtocolList protocols;

    /**
     * Stamped on alerts and, on renegotiation, on the new hello; needsCbcSplit() compares it with
     * TLS 1.0.
     */
    private ProtocolVersion version = ProtocolVersion
     .preferredVersion;

    /**
     * True from construction, and again after new write keys are activated, until the first
     * application-data record goes out; needsCbcSplit() never splits while it is true.
     */
    private boolean freshHandshake = true;

    /**
     * The engine states in the order the code moves through them: START for the first handshake,
     * NEGOTIATING once it finishes and until application data flows, HANDSHAKE_WAIT during
     * renegotiation, APP_DATA for normal traffic, then CLOSING, CLOSED_INBOUND and CLOSED during
     * shutdown.
     */
    private static final int STATE_START = 1;

    private static final int STATE_NEGOTIATING = 2;

    private static final int STATE_HANDSHAKE_WAIT = 3;

    private static final int STATE_APP_DATA = 4;

    private static final int STATE_RENEGOTIATE = 5;

    private static final int STATE_CLOSING = 6;

    /**
     * Entered when either direction is closed while still in STATE_START; wrap() and unwrap()
     * drain and close from it just as from CLOSING.
     */
    private static final int STATE_CLOSED_INBOUND = 7;

    private static final int STATE_CLOSED = 8;

    /**
     * The most plaintext a single wrap packs, and the advertised application buffer size.
     */
    private static final int APP_BUFFER_SIZE = 16384;

    /**
     * Advertised network buffer size and recordBuffer capacity: 16384 + 2048 = 18432 bytes, one
     * full record of data plus 2048 bytes of overhead.
     */
    private static final int PACKET_BUFFER_SIZE = APP_BUFFER_SIZE + 2048;

    /**
     * Set only by the host and port constructor, otherwise null and 0; getRemoteAddress() resolves
     * whatever host is stored here.
     */
    private String peerHost;

    private int peerPort;

    /**
     * Values stored in clientAuthMode and handed to ServerHandshaker.
     */
    static final byte CLIENT_AUTH_NONE = 0, CLIENT_AUTH_WANT = 1, CLIENT_AUTH_NEED = 2;

    /**
     * Without a peer, peerHost stays null and peerPort stays 0.
     */
    SSLEngineImpl(SSLContextImpl context) {

        init(context);

    }

    /**
     * The host and port are only stored; the engine reads them back through getPeerHost(),
     * getPort() and getRemoteAddress().
     */
    SSLEngineImpl(SSLContextImpl context, String host, int port) {

        peerHost = host;
        peerPort = port;
        init(context);

    }

    /**
     * The mode may change only in STATE_START and before the handshaker has started. A real change
     * rebuilds the handshaker for the new role, an unchanged value just returns, and any other
     * case throws IllegalArgumentException.
     */
    public synchronized void setUseClientMode(boolean isClient) {
        switch (state) {

        case STATE_START:
            // No handshake message has been sent yet.
            if (!handshaker.isHandshakeStarted()) {
                /* if the value is changing */
                if (serverMode != !isClient) {
                    serverMode = !isClient;
                    // The handshaker's role is fixed when it is created, so the new role needs a
                    // new handshaker.
                    createHandshaker();
                }
                return;
            }
            // Once the handshaker has started, the mode is locked, even in STATE_START.
            throw new IllegalArgumentException(decode(""));
        // Every state other than START, including those after the handshake, rejects a mode
        // change.
        default:
            if (DebugLogger.isEnabled(decode("")))
                DebugLogger.println(DebugLogger.out,
                 decode("") + state);
            throw new IllegalArgumentException
             (decode(""));
        }
    }

    /**
     * Only the first handshake and a renegotiation count; NEGOTIATING, after a finished handshake,
     * does not.
     */
    public boolean isHandshaking() {
        if (state == STATE_START || state == STATE_HANDSHAKE_WAIT)
            return true;
        return false;
    }

    /**
     * Order matters: createHandshaker() reads state, serverMode, enabledSuites and protocols, so
     * these are set first, and the record buffer, reader and writer exist before the handshaker
     * can queue any output.
     */
    private void init(SSLContextImpl context) {

        this.context = context;
        enabledSuites = CipherSuiteList.getDefaultEnabled();
        protocols = new ProtocolList(context.enabledProtocols);
        session = SessionImpl.INVALID;
        state = STATE_START;
        // With null ciphers and MACs the opening handshake travels in the clear until keys are
        // installed.
        readCipher = CipherMode.NULL_MODE;
        readMac = SslMac.NULL_MAC;
        writeCipher = CipherMode.NULL_MODE;
        writeMac = SslMac.NULL_MAC;
        lock = new Object();
        recordBuffer = new RecordBuffer(getPacketBufferSize());
        recordReader = new SSLInputStream(this);
        recordWriter = new RecordWriter(this);

        // Built last; since serverMode is still false, a fresh engine holds a client handshaker.
        createHandshaker();

    }

    /**
     * Synchronized so that readers on other threads see the latest state written by synchronized
     * writers.
     */
    private synchronized int getState() {
        return state;
    }

    /**
     * Throws when the engine is closed; checkClosed() may itself throw the wrapped handshake error
     * instead of returning true.
     */
    public void assertOpen() throws IOException {
        if (checkClosed() || getState() == STATE_CLOSED)
            throw new IOException(
             decode(""));
    }

    public void readApplicationData(RecordInputStream input) throws IOException {
    }

    /**
     * Handing out the lock itself lets other record writers join the same serialization.
     */
    public Object getWriteLock() {
        return lock;
    }

    private synchronized void setState(int desired) {
        state = desired;
    }

    /**
     * Builds one outbound record under lock and leaves its bytes in recordBuffer for a later
     * wrap() to drain. An empty packet is ignored.
     */
    public void writeRecord(RecordOutput packet) throws IOException {

        synchronized (lock) {
            if (!packet.isEmpty()) {
                // The MAC is added before the payload is encrypted with the current write cipher.
                packet.writeMessage(writeMac);
                packet.encryptPayload(writeCipher);
                packet.flushRecord(recordBuffer);
                recordBuffer.flush();
                // The first application-data record (content type 23) after new keys clears
                // freshHandshake, which lets the CBC split apply to later writes.
                if (freshHandshake)
                    if (packet.getContentType() == 23)
                        freshHandshake = false;
            }
        }

    }

    public boolean needsCbcSplit() {

        /*
         * The 1/n-1 split of application data under a CBC cipher in
         * TLS 1.0 and SSL 3.0, on either side
         */
        boolean needed;
        // Read under lock, the monitor that writeRecord() and wrapRecords() hold while they clear
        // freshHandshake. Example: TLS 1.0 with a padded write cipher, one application record
        // already sent and DebugFlags.enabled set gives true; TLS 1.1 or a cipher that is not
        // padded gives false.
        synchronized (lock) {
            needed = version.code <= ProtocolVersion.TLS10.code
             && writeCipher.isPadded() && !freshHandshake && DebugFlags.enabled;
        }
        return needed;
    }

    /**
     * Only START, HANDSHAKE_WAIT and APP_DATA count as open. In any other state it returns true if
     * no failure was recorded, and otherwise throws an SSLException with the handshake error as
     * its cause.
     */
    public boolean checkClosed() throws IOException {
        switch (getState()) {

        case STATE_START:
        case STATE_HANDSHAKE_WAIT:
        case STATE_APP_DATA:
            return false;
        default:
            if (handshakeError == null)
                return true;
            IOException rethrown = new SSLException(
             decode("") + handshakeError);
            rethrown.initCause(handshakeError);
            throw rethrown;
        }

    }

    /**
     * Reads one record from src and returns the bytes consumed and produced. Source positions are
     * saved first so every underflow or overflow can roll them back and the caller can retry.
     * After decryption and the MAC check the record is routed by content type under the engine
     * monitor, so its state changes do not interleave with other synchronized methods.
     */
    private ProtoSSLEngineResult unwrapRecords(RecordInputStream input, ByteBuffer[] src,
     ByteBuffer[] dst) throws IOException {
        ProtoSSLEngineResult.Status retval = null;
        int bytesConsumed = 0, bytesProduced = 0;
        InputStream inputStream = null;
        int[] bufferPositions;
        int dstBytesAvail = 0;
        SSLException exception;

        // Total destination space, checked against the record size before decrypting.
        for (int x = 0; x < dst.length; x++)
            dstBytesAvail += dst[x].remaining();

        // A single buffer is read directly; several are read as one continuous stream, each with
        // its own saved start position.
        if (src.length == 1) {
            inputStream = new ByteBufferInputStream(src[0]);
            bufferPositions = new int[] { src[0].position() };
        } else {
            inputStream = new MultiBufferInputStream(src);
            bufferPositions = new int[src.length];
            for (int x = 0; x < src.length; x++)
                bufferPositions[x] = src[x].position();
        }

        // In STATE_CLOSED nothing is read and zero bytes are reported.
        if (getState() != STATE_CLOSED) {
            try {
                // Cleared first so that a record which is not application data is not marked as
                // one.
                input.setHasAppData(false);
                input.readRecord(inputStream, recordBuffer);
            } catch (SSLHandshakeException sslhe) {
                // With nothing queued, a handshake error goes through failWithCause() and queues a
                // fatal alert; if records are already waiting, inbound is only closed and the
                // error rethrown.
                if (recordBuffer.isEmpty())
                    failWithCause((byte) 10, sslhe);
                else {
                    shutdownInbound(false);
                    throw sslhe;
                }
            } catch (SSLException sslex) {
                // An underflow cause means the record is incomplete: source positions are restored
                // and BUFFER_UNDERFLOW is returned, so the caller can read more network data and
                // call again. Any other SSLException fails the engine with alert 10.
                Throwable cause = sslex.getCause();
                if (cause == null || !(cause instanceof BufferUnderflowException))
                    failWithCause((byte) 10, sslex);
                else {
                    for (int x = 0; x < src.length; x++)
                        src[x].position(bufferPositions[x]);
                    return new ProtoSSLEngineResult(
                     ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
                }
            } catch (EOFException endOfNet) {
                // Running out of input during the first handshake is reported as a handshake
                // failure, and later as a protocol error.
                if (getState() <= STATE_START)
                    exception = new SSLHandshakeException(
                     decode(""));
                else
                    exception = new SSLProtocolException(
                     decode(""));
                throw exception;
            }

            // exceedsBuffer() decides before decryption whether the data cannot fit the
            // destination. The source is then rewound and an IOException caused by
            // BufferOverflowException is thrown, which unwrap() turns into BUFFER_OVERFLOW.
            if (input.exceedsBuffer(dstBytesAvail, readMac)) {
                for (int x = 0; x < src.length; x++)
                    src[x].position(bufferPositions[x]);
                throw (IOException) new IOException()
                 .initCause(new BufferOverflowException());
            }
            // Decrypt
            try {
                // A padding failure is treated like a bad record MAC: fatal alert 20.
                input.decrypt(readCipher);
            } catch (BadPaddingException bpe) {
                failHandshake((byte) 20, decode(""), bpe);
            }

            // Check mac
            if (!input.verifyAndStripMac(readMac)) {
                // Handshake records fail with alert 40 and other types with alert 20; each
                // failWith call throws, so nothing past a bad record is processed.
                if (input.peekContentType() == 22)
                    failWithMessage((byte) 40, decode(""));
                else
                    failWithMessage((byte) 20, decode(""));
            }

            synchronized (this) {
                switch (input.peekContentType()) {

                // Alert messages
                case 21:
                    if (DebugLogger.isEnabled(decode("")))
                        DebugLogger.println(DebugLogger.out,
                         decode(""));
                    retval = handleAlert(input);
                    break;

                // Handshake messages
                case 22:
                    // Renegotiation
                    if (state == STATE_APP_DATA || state == STATE_NEGOTIATING) {
                        // Handshake data after a finished handshake means the peer is
                        // renegotiating. The state moves first so that createHandshaker() sees
                        // HANDSHAKE_WAIT and builds a renegotiation handshaker.
                        state = STATE_HANDSHAKE_WAIT;
                        createHandshaker();
                    }

                    // Any handshake message ends the window opened by a ChangeCipherSpec.
                    changeCipherPending = false;

                    try {
                        handshaker.processInput(input);
                    } catch (IOException ioex) {
                        throw ioex;
                    }

                    // Set return value
                    retval = handshaker.wrapRecord();
                    // Example: the peer's Finished completes the handshake but this side's reply
                    // records are still in recordBuffer; the caller is told HS_NEED_WRAP, and
                    // finishPending makes the wrap that empties the buffer report HS_FINISHED.
                    if (retval == ProtoSSLEngineResult.Status.HS_FINISHED && !recordBuffer.isEmpty()) {
                        finishPending = true;
                        retval = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    // Handshake done: take over the new session.
                    if (retval == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        // The finished handshaker hands over its session. Dropping it makes
                        // getHandshakeStatus() report NOT_HANDSHAKING, and NEGOTIATING waits for
                        // the first application data.
                        session = handshaker.getSession();
                        lastSessionId = session.getSessionId();
                        handshaker = null;
                        state = STATE_NEGOTIATING;
                    }

                    break;

                // Change_cipher_spec message
                case 20:
                    // A ChangeCipherSpec is accepted only during a handshake and only as a single
                    // byte with value 1; anything else is fatal alert 10.
                    if (state != STATE_START && state != STATE_HANDSHAKE_WAIT
                     || input.available() != 1 || input.read() != 1) {
                        failWithMessage((byte) 10, decode("") + state);
                    }

                    // The new read cipher and MAC apply from the next record on.
                    setupInbound();
                    // Blocks application data until another handshake message arrives.
                    changeCipherPending = true;
                    retval = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                // Application messages
                case 23:

                    // Automatic transition to state application data
                    if (state == STATE_NEGOTIATING) {
                        // The first application record after a handshake moves NEGOTIATING to
                        // APP_DATA. Data is still accepted during renegotiation and while closing;
                        // any other state, START included, throws.
                        state = STATE_APP_DATA;
                    } else if (state != STATE_APP_DATA && state != STATE_HANDSHAKE_WAIT
                     && state != STATE_CLOSING && state != STATE_CLOSED_INBOUND)
                        throw new SSLProtocolException(decode("") + state);

                    // Application data between a ChangeCipherSpec and the next handshake message
                    // is a protocol error.
                    if (changeCipherPending)
                        throw new SSLProtocolException(decode(""));

                    input.setHasAppData(true);
                    int bytesAvailable = input.available();

                    // Single destination: too little room rewinds src[0] and reports overflow
                    // through the IOException cause.
                    if (dst.length == 1) {
                        if (dst[0].remaining() < bytesAvailable) {
                            src[0].position(bufferPositions[0]);
                            throw (IOException) new IOException()
                             .initCause(new BufferOverflowException());
                        }
                        int lastPosition = dst[0].position();

                        // A heap buffer is filled straight through its backing array, which does
                        // not move its position; a direct buffer is filled from a temporary copy
                        // with put(), which does.
                        if (!dst[0].isDirect()) {
                            input.read(dst[0].array(), lastPosition + dst[0].arrayOffset(),
                             bytesAvailable);
                        } else {
                            byte[] unwrappedData = new byte[input.available()];
                            input.read(unwrappedData, 0, unwrappedData.length);
                            dst[0].put(unwrappedData, 0, unwrappedData.length);
                        }
                        // Either way the buffer ends with its position at the start of the new
                        // bytes and its limit at their end, ready to be read. Example: position
                        // 100 and a 30-byte record give position 100 and limit 130.
                        dst[0].limit(lastPosition + bytesAvailable);
                        dst[0].position(lastPosition);
                        retval = ProtoSSLEngineResult.Status.OK;
                        bytesProduced = bytesAvailable;
                    } else {
                        // Several destinations: total space is checked first, and a single direct
                        // buffer among them switches the whole copy to the put() path.
                        boolean dstDirect = false;

                        int dstBytesLeft = 0;
                        for (int x = 0; x < dst.length; x++)
                            dstBytesLeft += dst[x].remaining();
                        if (dstBytesLeft < bytesAvailable) {
                            for (int x = 0; x < src.length; x++)
                                src[x].position(bufferPositions[x]);
                            throw (IOException) new IOException()
                             .initCause(new BufferOverflowException());
                        }

                        // dstDirect ends true if any destination is direct, because the loop stops
                        // at the first direct one.
                        for (int x = 0; x < dst.length; x++) {
                            dstDirect = dst[x].isDirect();
                            if (dstDirect)
                                break;
                        }

                        int[] lastPosition = new int[dst.length];

                        for (int x = 0; x < dst.length; x++)
                            lastPosition[x] = dst[x].position();

                        int currBytesAvail = bytesAvailable;

                        // Heap path: segments are filled in order, each as far as it can take.
                        // Example: remaining space of 10 and 50 with 25 bytes gives 10 bytes to
                        // the first and 15 to the second, each with its limit cut to the written
                        // data and its position reset.
                        if (!dstDirect) {
                            for (int x = 0; x < dst.length; x++) {

                                lastPosition[x] = dst[x].position();

                                int dstSegmentAvailSpace = dst[x].remaining();
                                if (dstSegmentAvailSpace > currBytesAvail)
                                    dstSegmentAvailSpace = currBytesAvail;
                                // Once currBytesAvail reaches 0, the remaining segments get limit
                                // equal to position, so they read as empty.
                                if (currBytesAvail > 0) {
                                    input.read(dst[x].array(), lastPosition[x] + dst[x].arrayOffset(), 
                                        dstSegmentAvailSpace);
                                    dst[x].limit(lastPosition[x] + dstSegmentAvailSpace);
                                    dst[x].position(lastPosition[x]);
                                    currBytesAvail -= dstSegmentAvailSpace;
                                } else
                                    dst[x].limit(dst[x].position());
                            }
                        }

                        // Handle direct buffers
                        else {
                            // Direct path: the whole record is copied out once, then spread across
                            // the segments with put().
                            byte[] unwrappedData = new byte[input.available()];
                            input.read(unwrappedData, 0, unwrappedData.length);
                            int indexNotAvail = 0;
                            for (int x = 0; x < dst.length; x++) {
                                int dstSegmentAvailSpace = dst[x].remaining();
                                lastPosition[x] = dst[x].position();
                                
                                // The last share is cut to what remains of the record.
                                if (unwrappedData.length - indexNotAvail < dstSegmentAvailSpace)
                                    dstSegmentAvailSpace = unwrappedData.length - indexNotAvail;
                                dst[x].put(unwrappedData, indexNotAvail, dstSegmentAvailSpace);
                                indexNotAvail += dstSegmentAvailSpace;
                                // Each segment ends with position at its start and limit after its
                                // share.
                                dst[x].limit(dst[x].position());
                                dst[x].position(lastPosition[x]);
                            }
                        }
                        retval = ProtoSSLEngineResult.Status.OK;
                        bytesProduced = bytesAvailable;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Bytes consumed are measured from how far each source position moved, covering exactly
        // what readRecord() read across all sources.
        for (int x = 0; x < src.length; x++)
            bytesConsumed += src[x].position() - bufferPositions[x];
        return new ProtoSSLEngineResult(retval, bytesConsumed, bytesProduced);
    }

    public SSLInputStream getAppInputStream() {
        return recordReader;
    }

    /**
     * Builds a fresh client or server handshaker from the current settings. A call in
     * STATE_HANDSHAKE_WAIT means renegotiation: the handshaker is told application data may be
     * pending, the SCSV handling changes and the hello carries the version already in use.
     */
    private void createHandshaker() {
        boolean isAppDataPending = false;

        if (state == STATE_HANDSHAKE_WAIT) {
            isAppDataPending = true;
            if (DebugLogger.isEnabled(decode("")))
                DebugLogger.println(DebugLogger.out, currentThreadName()
                 + decode(""));
        }

        if (serverMode)
            handshaker = new ServerHandshaker(this, context, protocols, clientAuthMode,
             isAppDataPending);
        else
            handshaker = new ClientHandshaker(this, context, protocols, isAppDataPending);

        // Handshake work is handed out as tasks through getDelegatedTask().
        handshaker.delegateTasks = true;

        // A client's first handshake adds the EMPTY_RENEGOTIATION_SCSV marker when
        // ciphersRestricted is set; a renegotiation removes the marker if the enabled list
        // contains it; otherwise the list is used as it is.
        if (!serverMode && ciphersRestricted && !isAppDataPending)
            handshaker.enabledCipherSuites = enabledSuites.withScsv();
        else if (isAppDataPending && enabledSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV))
            handshaker.enabledCipherSuites = enabledSuites.withoutScsv();
        else
            handshaker.enabledCipherSuites = enabledSuites;
        handshaker.setEnableSessionCreation(sessionCreation);

        // Only a renegotiation pins the hello version to the current version; a first handshake
        // leaves it to the handshaker.
        if (state == STATE_HANDSHAKE_WAIT) {
            handshaker.output.record.setHelloVersion(version);
        }

        // A new handshaker starts with no finish pending, so a flag left from an earlier handshake
        // cannot end this one early.
        finishPending = false;

    }

    // Prepare to do the handshake.
    private synchronized void prepareHandshake() throws IOException {
        // Only START and APP_DATA proceed, the latter with a new renegotiation handshaker; an
        // ongoing renegotiation returns at once and any other state throws SocketException.
        switch (state) {
        case STATE_START:
            break;

        case STATE_HANDSHAKE_WAIT:
            // Already in the process of reneg.
            return;

        case STATE_APP_DATA:
            createHandshaker();
            break;

        default:
            throw new SocketException(decode(""));
        }

        // A client opens by sending; a server sends only when renegotiating, and then resets the
        // handshake hash so that message is left out of it.
        if (!handshaker.isHandshakeStarted()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.sendHandshake();
            } else if (state != STATE_START) {
                handshaker.sendHandshake();
                handshaker.handshakeHash.reset();
            }
        }
    }

    /**
     * Queues an alert at level 1, a warning, with the given code.
     */
    public void sendWarningAlert(byte code) throws IOException {
        writeAlert((byte) 1, code);
    }

    /**
     * Both shortcuts go through failHandshake(), so neither returns normally.
     */
    public synchronized void failWithMessage(byte code, String msg) throws SSLException {
        failHandshake(code, msg, null);
    }

    public synchronized void failWithCause(byte code, Throwable cause) throws SSLException {
        failHandshake(code, null, cause);
    }

    // Invalidates the session, sends a fatal alert and throws the recorded error.
    public synchronized void failHandshake(byte code, String msg, Throwable cause) throws SSLException {
        // The session is invalidated on every failure, first or repeated.
        session.invalidate();
        // First failure: inbound closes, a fatal alert at level 2 is queued for the caller to
        // wrap, and the error is recorded. An SSLException cause is kept as it is; anything else
        // becomes a new SSLException for the alert code.
        if (handshakeError == null) {
            shutdownInbound(false);
            try {
                writeAlert((byte) 2, code);
            } catch (IOException e) {
                // Alert couldn't be sent, try to clean up.
                if (recordBuffer.isEmpty())
                    shutdown();
            }
            // Example: handleAlert() records a peer's fatal alert before calling here, so the else
            // branch runs, no alert goes back, the engine closes and the peer's alert exception is
            // thrown.
            if (cause instanceof SSLException)
                handshakeError = (SSLException) cause;
            else
                handshakeError = AlertCodes.newSSLException(code, cause, msg);
        } else {
            // Got here twice in a row-- dump it.
            shutdown();
        }

        // Alert may or may not have been sent.
        // Exception may or may not be original one.
        throw handshakeError;
    }

    /**
     * Closes both directions without sending alerts and ends in STATE_CLOSED whatever the state
     * was.
     */
    void shutdown() {
        if (DebugLogger.isEnabled(decode("")))
            DebugLogger.println(DebugLogger.out,
             decode(""));

        shutdownInbound(false);
        shutdownOutbound(false);

        state = STATE_CLOSED;
    }

    /**
     * Queues one two-byte alert record, level then code, through writeRecord(), so it is protected
     * with whatever write cipher is active; once CLOSED nothing is queued.
     */
    private void writeAlert(byte level, byte code) throws IOException {
        if (state >= STATE_CLOSED)
            return;

        // Content type 21 marks an alert record.
        RecordOutput record = new RecordOutput((byte) 21);
        record.setVersion(version);

        // Write alert packet and report current status.

        boolean logging = DebugLogger.isEnabled(decode(""));
        if (logging)
            DebugLogger.println(DebugLogger.out,
             currentThreadName() + decode("") + version + decode(""));
        if (level == 2) {
            if (logging)
                DebugLogger.print(DebugLogger.out, decode(""));
        } else if (level == 1) {
            if (logging)
                DebugLogger.print(DebugLogger.out, decode(""));
        } else {
            if (logging)
                DebugLogger.print(DebugLogger.out, decode("") + (0xff & level)
                 + decode(""));
        }
        if (logging)
            DebugLogger.println(DebugLogger.out,
             decode("") + AlertCodes.alertDescription(code));

        record.write(level);
        record.write(code);
        try {
            writeRecord(record);
        } catch (IOException exc) {
            if (logging)
                DebugLogger.println(DebugLogger.out,
                 decode("") + exc);
            throw exc;
        }

        // Reached only when writeRecord() did not throw, so a failed alert leaves alertSent false.
        alertSent = true;
    }

    /**
     * Installs the read keys from the handshaker, and is valid only during a handshake; a missing
     * algorithm becomes an SSLException with the original as its cause.
     */
    private void setupInbound() throws SSLException {
        if ((state != STATE_START) && (state != STATE_HANDSHAKE_WAIT)) {
            throw new SSLProtocolException(decode(""));
        }

        try {
            readCipher = handshaker.createReadCipher();
            readMac = handshaker.createReadMac();
        } catch (NoSuchAlgorithmException nsa) {
            throw (SSLException) new SSLException(decode(""))
             .initCause(nsa);
        }
    }

    /**
     * Write-side counterpart of setupInbound(); setting freshHandshake keeps the CBC split off
     * until the first application record under the new keys.
     */
    public void activateWriteCipher() throws SSLException {
        if ((state != STATE_START) && (state != STATE_HANDSHAKE_WAIT)) {
            throw new SSLProtocolException(decode(""));
        }

        try {
            writeCipher = handshaker.createWriteCipher();
            writeMac = handshaker.createWriteMac();
        } catch (NoSuchAlgorithmException nsa) {
            throw (SSLException) new SSLException(decode(""))
             .initCause(nsa);
        }
        freshHandshake = true;
    }

    /**
     * Also updates the application-data record in recordWriter, so wrapped data carries the new
     * version.
     */
    public synchronized void setProtocolVersion(ProtocolVersion p) {
        version = p;
        recordWriter.record.setVersion(p);
    }

    public SSLSession getSession() {

        synchronized (this) {
            return session;
        }
    }

    /**
     * True sets CLIENT_AUTH_NEED, while false sets NONE and so also clears a want. A server
     * handshaker that has not started picks up the mode at once; otherwise it applies from the
     * next handshaker.
     */
    public synchronized void setNeedClientAuth(boolean isNeeded) {
        clientAuthMode = isNeeded ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE;

        if (handshaker != null && handshaker instanceof ServerHandshaker) {
            if (!handshaker.isHandshakeStarted()) {
                ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
            }
        }
    }

    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == CLIENT_AUTH_NEED);
    }

    /**
     * Mirror of setNeedClientAuth(): want replaces need, and false clears either.
     */
    public synchronized void setWantClientAuth(boolean isDesired) {
        clientAuthMode = isDesired ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE;
        if (handshaker != null && handshaker instanceof ServerHandshaker) {
            if (!handshaker.isHandshakeStarted()) {
                ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
            }
        }
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == CLIENT_AUTH_WANT;
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    /**
     * warmUp() runs before the usable list is read.
     */
    public String[] getSupportedCipherSuites() {

        CipherSuiteList.warmUp();

        return CipherSuiteList.getAllUsable().getNames();
    }

    /**
     * Replaces the list for future handshakers; a current one that has not started gets it too,
     * with the SCSV marker added for a client's first handshake when ciphersRestricted is set.
     */
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledSuites = new CipherSuiteList(suites);
        if (handshaker != null) {
            if (!handshaker.isHandshakeStarted()) {
                if (!serverMode && ciphersRestricted && state != STATE_HANDSHAKE_WAIT)
                    handshaker.enabledCipherSuites = enabledSuites.withScsv();
                else
                    handshaker.enabledCipherSuites = enabledSuites;
            }
        }
    }

    public synchronized String[] getEnabledCipherSuites() {

        CipherSuiteList list = enabledSuites;

        // The SCSV marker is a signalling value rather than a real suite, so callers never see it.
        list = list.withoutScsv();

        return list.getNames();
    }

    public String[] getSupportedProtocols() {

        return ProtocolList.getDefaultList().getProtocols();
    }

    /**
     * A handshaker that has not started is re-initialised with the new list; a started one keeps
     * its protocols.
     */
    public synchronized void setEnabledProtocols(String[] prots) {
        protocols = new ProtocolList(prots);
        if (handshaker != null && !handshaker.isHandshakeStarted()) {
            handshaker.initParams(protocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return protocols.getProtocols();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * From NEGOTIATING or APP_DATA a renegotiation begins by building a new handshaker; its
     * messages are produced by the next wrap(). During a handshake the call is ignored, and after
     * close it throws IllegalStateException.
     */
    public void beginHandshake() {
        switch (state) {
        case STATE_NEGOTIATING:
        case STATE_APP_DATA:
            // Start a renegotiation.
            state = STATE_HANDSHAKE_WAIT;
            createHandshaker();
            break;
        case STATE_CLOSING:
        case STATE_CLOSED_INBOUND:
        case STATE_CLOSED:
            throw new IllegalStateException(decode(""));
        default:
            // Do nothing.
            break;
        }
    }

    /**
     * Handles one source and one destination. Application data before the first handshake finishes
     * is refused, and the first data after it moves NEGOTIATING to APP_DATA. The state then picks
     * the work: handshake output, packing data, or draining a close.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException,
     ReadOnlyBufferException {
        // Initial handshake conditions before sending data
        if (src != null && src.hasRemaining()) {
            if (state == STATE_NEGOTIATING)
                state = STATE_APP_DATA;
            else if (state == STATE_START)
                throw new SSLProtocolException(decode(""));
        }
        // These checks come after the state change above, so a null or read-only destination still
        // leaves APP_DATA set.
        if (dst == null) {
            throw new NullPointerException();
        } else if (dst.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        ProtoSSLEngineResult retval = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status status = null;

        switch (state) {
        case STATE_START:
            if (src != null && src.hasRemaining()) {
                try {
                    retval = wrapRecords(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                     0, 0);
                }
            }

            else {
                // Start the handshake if no hello has been sent yet,
                // otherwise continue the handshake.
                if (handshaker == null || !handshaker.isHandshakeStarted()) {
                    // With no handshake under way, restartHandshake() builds a handshaker and
                    // queues its opening output (none for a server in START), which is drained
                    // into dst; the peer must answer, hence HS_NEED_UNWRAP.
                    try {
                        restartHandshake();
                        int bytesDrained = recordBuffer.drain(dst);
                        retval = new ProtoSSLEngineResult(
                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
                    } catch (IOException ioe) {
                        if (DebugLogger.isEnabled(decode(""))) {
                            DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            retval = new ProtoSSLEngineResult(
                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }

                } else {
                    // Queued records are drained first; a full destination gives BUFFER_OVERFLOW,
                    // and other drain errors go to handleException(), which throws.
                    if (!recordBuffer.isEmpty()) {
                        try {
                            bytesProduced = recordBuffer.drain(dst);
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        // Output still left means HS_NEED_WRAP; an empty buffer with finishPending
                        // completes the handshake; otherwise the handshaker decides, and its
                        // FINISHED is deferred as HS_NEED_UNWRAP with finishPending set.
                        if (!recordBuffer.isEmpty())
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        else if (finishPending) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            handshaker = null;
                            state = STATE_NEGOTIATING;
                        } else {
                            try {
                                status = handshaker.wrapRecord();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishPending = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (DebugLogger.isEnabled(decode(""))) {
                                    DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    } else {
                        try {
                            // Nothing queued: the handshaker's status is taken and any output it
                            // queued is drained at once; FINISHED with output still left becomes
                            // HS_NEED_WRAP plus finishPending.
                            status = handshaker.unwrapRecord();
                            bytesProduced = recordBuffer.drain(dst);
                            if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                             && !recordBuffer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishPending = true;
                            }
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    }
                }

            }
            break;
        // Renegotiation: an empty source runs the same handshake steps as STATE_START, but
        // application data may still be wrapped with the current keys.
        case STATE_HANDSHAKE_WAIT:
            if (src == null || !src.hasRemaining()) {
                // Wrapping empty buffer: start or continue the handshake.
                if (handshaker == null || !handshaker.isHandshakeStarted()) {
                    try {
                        restartHandshake();
                        int bytesDrained = recordBuffer.drain(dst);
                        retval = new ProtoSSLEngineResult(
                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
                    } catch (IOException ioe) {
                        if (DebugLogger.isEnabled(decode(""))) {
                            DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            retval = new ProtoSSLEngineResult(
                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }

                } else {
                    if (!recordBuffer.isEmpty()) {
                        try {
                            bytesProduced = recordBuffer.drain(dst);
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        if (!recordBuffer.isEmpty())
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        else if (finishPending) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            handshaker = null;
                            state = STATE_NEGOTIATING;
                        } else {
                            try {
                                status = handshaker.wrapRecord();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishPending = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (DebugLogger.isEnabled(decode(""))) {
                                    DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    } else {
                        try {
                            status = handshaker.unwrapRecord();
                            bytesProduced = recordBuffer.drain(dst);
                            if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                             && !recordBuffer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishPending = true;
                            }
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    }
                }

            } else {
                // Wrapping a non empty buffer
                try {
                    retval = wrapRecords(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }

                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                     0, 0);
                }
            }
            break;
        // Normal traffic: wrapRecords() packs src into a record, and an overflow becomes
        // BUFFER_OVERFLOW.
        case STATE_APP_DATA:
            try {
                retval = wrapRecords(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
            } catch (BufferOverflowException e) {
                retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0,
                 0);
            }
            break;
        // While closing, new data is still packed until outbound is done; otherwise the case falls
        // through to drain queued records.
        case STATE_CLOSING:
            if (!outboundDone && src != null && src.remaining() != 0) {
                try {
                    retval = wrapRecords(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }

                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0,
                     0);
                }
                break;
            }
            // Nothing to wrap: fall through and drain pending records.
        case STATE_CLOSED_INBOUND:
            // Queued records, such as a close alert, are drained; once the buffer empties the
            // engine shuts down and reports CLOSED. A drain failure, overflow included, closes the
            // engine and throws.
            if (!recordBuffer.isEmpty()) {
                try {
                    bytesProduced = recordBuffer.drain(dst);
                } catch (IOException ioe) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                        ioe.printStackTrace();
                    }
                    shutdown();
                    throw (SSLException) new SSLException(ioe.toString()).initCause(ioe);
                }
                // More was queued than dst could take, so the caller must wrap again.
                if (!recordBuffer.isEmpty())
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                else {
                    shutdown();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
                retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
            } else {
                // Nothing queued: close at once.
                shutdown();
                retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        case STATE_CLOSED:
            retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;

        }
        if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.println(DebugLogger.out, decode("") + retval.inBytesConsumed()
             + decode("") + retval.outBytesProduced()
             + decode("") + retval.getStatus());
        }
        return retval;
    }

    /**
     * Array form of wrap(), with the same states and steps plus two differences: null sources are
     * removed, and in APP_DATA an empty source returns OK with zero counts.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException,
     ReadOnlyBufferException {

        // Initial handshake conditions before sending data
        ByteBuffer[] filteredSrc = src;
        boolean isAppDataPresent = false;
        // Application data is present if any non-null source has bytes left.
        if (src != null && src.length > 0) {
            for (int x = 0; x < src.length; x++) {
                if (src[x] != null && src[x].hasRemaining()) {
                    isAppDataPresent = true;
                    break;
                }
            }
        }
        // Nulls are filtered, and the handshake state checked, only when data is present.
        if (isAppDataPresent) {
            int validSources = 0;
            for (int x = 0; x < src.length; x++) {
                if (src[x] != null)
                    validSources++;
            }
            if (validSources < src.length) {
                filteredSrc = new ByteBuffer[validSources];
                // Compacts the non-null sources in order: on a null, y is decremented and then
                // incremented again, so it advances only on kept buffers. Example: {a, null, b}
                // gives {a, b}.
                for (int x = 0, y = 0; x < src.length; x++) {
                    if (src[x] != null)
                        filteredSrc[y] = src[x];
                    else
                        y--;
                    y++;
                }
            }
            if (state == STATE_NEGOTIATING)
                state = STATE_APP_DATA;
            else if (state == STATE_START)
                throw new SSLProtocolException(decode(""));
        }
        // A null or empty destination array, or any null entry, throws NullPointerException; a
        // read-only entry throws ReadOnlyBufferException.
        if (dst == null || dst.length == 0) {
            throw new NullPointerException();
        } else {
            for (int x = 0; x < dst.length; x++) {
                if (dst[x] == null)
                    throw new NullPointerException();
                else if (dst[x].isReadOnly())
                    throw new ReadOnlyBufferException();
            }
        }
        ProtoSSLEngineResult retval = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status status = null;

        switch (state) {
        case STATE_START:
            if (isAppDataPresent) {
                try {
                    retval = wrapRecords(filteredSrc, dst);
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                     0, 0);
                }
            }

            else {
                // Start the handshake if no hello has been sent yet,
                // otherwise continue the handshake.
                if (handshaker == null || !handshaker.isHandshakeStarted()) {
                    try {
                        restartHandshake();
                        int bytesDrained = recordBuffer.drain(dst);
                        retval = new ProtoSSLEngineResult(
                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
                    } catch (IOException ioe) {
                        if (DebugLogger.isEnabled(decode(""))) {
                            DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            retval = new ProtoSSLEngineResult(
                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }

                } else {
                    if (!recordBuffer.isEmpty()) {
                        try {
                            bytesProduced = recordBuffer.drain(dst);
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        if (!recordBuffer.isEmpty())
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        else if (finishPending) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            handshaker = null;
                            state = STATE_NEGOTIATING;
                        } else {
                            try {
                                status = handshaker.wrapRecord();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishPending = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (DebugLogger.isEnabled(decode(""))) {
                                    DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    } else {
                        try {
                            status = handshaker.unwrapRecord();
                            bytesProduced = recordBuffer.drain(dst);
                            if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                             && !recordBuffer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishPending = true;
                            }
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    }
                }

            }
            break;
        case STATE_HANDSHAKE_WAIT:
            if (!isAppDataPresent) {
                // Wrapping empty buffer: start or continue the handshake.
                if (handshaker == null || !handshaker.isHandshakeStarted()) {
                    try {
                        restartHandshake();
                        int bytesDrained = recordBuffer.drain(dst);
                        retval = new ProtoSSLEngineResult(
                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, bytesDrained);
                    } catch (IOException ioe) {
                        if (DebugLogger.isEnabled(decode(""))) {
                            DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            retval = new ProtoSSLEngineResult(
                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }

                } else {
                    if (!recordBuffer.isEmpty()) {
                        try {
                            bytesProduced = recordBuffer.drain(dst);
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        if (!recordBuffer.isEmpty())
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        else if (finishPending) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            handshaker = null;
                            state = STATE_NEGOTIATING;
                        } else {
                            try {
                                status = handshaker.wrapRecord();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    finishPending = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (DebugLogger.isEnabled(decode(""))) {
                                    DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    } else {
                        try {
                            status = handshaker.unwrapRecord();
                            bytesProduced = recordBuffer.drain(dst);
                            if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                             && !recordBuffer.isEmpty()) {
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishPending = true;
                            }
                        } catch (IOException ioe) {
                            if (DebugLogger.isEnabled(decode(""))) {
                                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(
                                 ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            else
                                handleException(ioe);
                        }
                        retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
                    }
                }

            } else {
                // Wrapping a non empty buffer
                try {
                    retval = wrapRecords(filteredSrc, dst);
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }

                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                     0, 0);
                }
            }
            break;
        case STATE_APP_DATA:
            if (isAppDataPresent) {
                try {
                    retval = wrapRecords(filteredSrc, dst);
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                     0, 0);
                }
            } else
                retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
            break;
        case STATE_CLOSING:
            if (!outboundDone && isAppDataPresent) {
                try {
                    retval = wrapRecords(filteredSrc, dst);
                } catch (BufferOverflowException e) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + e.toString());
                        e.printStackTrace();
                    }
                    retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0,
                     0);
                }
                break;
            }
            // Nothing to wrap: fall through and drain pending records.
        case STATE_CLOSED_INBOUND:
            if (!recordBuffer.isEmpty()) {
                try {
                    bytesProduced = recordBuffer.drain(dst);
                } catch (IOException ioe) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                        ioe.printStackTrace();
                    }
                    // Unlike the single-buffer form, a full destination here reports
                    // BUFFER_OVERFLOW instead of closing the engine.
                    if (ioe.getCause() instanceof BufferOverflowException)
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    shutdown();
                    throw (SSLException) new SSLException(ioe.toString()).initCause(ioe);
                }
                if (!recordBuffer.isEmpty())
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                else {
                    shutdown();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
                retval = new ProtoSSLEngineResult(status, 0, bytesProduced);
            } else {
                shutdown();
                retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        case STATE_CLOSED:
            retval = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;

        }
        if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.println(DebugLogger.out, decode("") + retval.inBytesConsumed()
             + decode("") + retval.outBytesProduced()
             + decode("") + retval.getStatus());
        }
        return retval;
    }

    /**
     * Closing states are checked before the source, so a closed engine answers CLOSED even when
     * input is given. In a handshake or data state the record is processed by unwrapRecords() into
     * dst.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException,
     ReadOnlyBufferException {
        /*
         * First check the state before you check if some source buffer was sent
         * in.
         */
        ProtoSSLEngineResult retval = null;
        switch (state) {
        case STATE_CLOSING:
        case STATE_CLOSED_INBOUND:
            // Inbound not done and input available: break out and read it. Otherwise queued output
            // comes first (HS_NEED_WRAP), then shutdown and CLOSED.
            if (!inboundDone && src != null && src.remaining() != 0)
                break;
            if (!recordBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            } else {
                shutdown();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        // No input: outside START the caller must supply more (BUFFER_UNDERFLOW). In START, queued
        // records ask for a wrap.
        if (src == null || src.remaining() == 0) {
            if (state != STATE_START)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            if (!recordBuffer.isEmpty()) {
                // check if anything in storage
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            } else {
                // Otherwise the handshaker's current status is returned as it is, with zero
                // counts.
                try {
                    return new ProtoSSLEngineResult(handshaker.wrapRecord(), 0, 0);
                } catch (IOException ioe) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                        ioe.printStackTrace();
                    }
                    handleException(ioe);
                }
            }
        }
        if (dst != null && dst.isReadOnly())
            throw new ReadOnlyBufferException();

        try {
            if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.println(DebugLogger.out,
                 decode(""));
            }
            // An empty source never gets here, because it has already returned or thrown above.
            retval = unwrapRecords(recordReader.plainBuffer, new ByteBuffer[] { src },
             new ByteBuffer[] { dst });
        } catch (IOException ioe) {
            if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                ioe.printStackTrace();
            }
            // An overflow cause means the destination was too small and the source was rewound, so
            // BUFFER_OVERFLOW lets the caller retry with a larger buffer; every other failure goes
            // to handleException(), which throws.
            Throwable cause = ioe.getCause();
            if (cause != null) {
                if (cause instanceof BufferOverflowException)
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0,
                     0);
                else
                    handleException(ioe);
            } else
                handleException(ioe);
        }
        if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.println(DebugLogger.out, decode("") + retval.inBytesConsumed()
             + decode("") + retval.outBytesProduced()
             + decode("") + retval.getStatus());
        }

        return retval;
    }

    /**
     * Array form of unwrap(): sources are scanned and compacted as in the array form of wrap(),
     * and then the same state checks run.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException,
     ReadOnlyBufferException {
        /*
         * First check the state before you check if some source buffer was sent
         * in.
         */
        ProtoSSLEngineResult retval = null;
        ByteBuffer[] filteredSrc = src;
        // Ends false as soon as any non-null source has bytes left; a null or empty array counts
        // as empty.
        boolean isSrcEmpty = true;
        if (src != null && src.length != 0) {
            for (int x = 0; x < src.length; x++) {
                if (src[x] != null && src[x].remaining() != 0) {
                    isSrcEmpty = false;
                    break;
                } else
                    isSrcEmpty = true;
            }
            if (!isSrcEmpty) {
                int validSources = 0;
                for (int x = 0; x < src.length; x++) {
                    if (src[x] != null)
                        validSources++;
                }
                if (validSources < src.length) {
                    filteredSrc = new ByteBuffer[validSources];
                    for (int x = 0, y = 0; x < src.length; x++) {
                        if (src[x] != null)
                            filteredSrc[y] = src[x];
                        else
                            y--;
                        y++;
                    }
                }
            }
        } else
            isSrcEmpty = true;
        // Same closing logic as the single-buffer form, driven by the scan result.
        switch (state) {
        case STATE_CLOSING:
        case STATE_CLOSED_INBOUND:
            if (!inboundDone && !isSrcEmpty)
                break;
            if (!recordBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            } else {
                shutdown();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
        case STATE_CLOSED:
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        // Same empty-source handling as the single-buffer form.
        if (isSrcEmpty) {
            if (state != STATE_START)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            if (!recordBuffer.isEmpty()) {
                // check if anything in storage
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            } else {
                try {
                    return new ProtoSSLEngineResult(handshaker.wrapRecord(), 0, 0);
                } catch (IOException ioe) {
                    if (DebugLogger.isEnabled(decode(""))) {
                        DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                        ioe.printStackTrace();
                    }
                    handleException(ioe);
                }
            }
        }
        // Each destination is checked for read-only before any reading.
        if (dst != null) {
            for (int x = 0; x < dst.length; x++)
                if (dst[x].isReadOnly())
                    throw new ReadOnlyBufferException();
        }

        try {
            if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.println(DebugLogger.out,
                 decode(""));
            }
            retval = unwrapRecords(recordReader.plainBuffer, filteredSrc, dst);
        } catch (IOException ioe) {
            if (DebugLogger.isEnabled(decode(""))) {
                DebugLogger.print(DebugLogger.out, decode("") + ioe.toString());
                ioe.printStackTrace();
            }
            if (ioe.getCause() instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            else
                handleException(ioe);
        }
        if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.println(DebugLogger.out, decode("") + retval.inBytesConsumed()
             + decode("") + retval.outBytesProduced()
             + decode("") + retval.getStatus());
        }
        return retval;
    }

    /**
     * Null once a handshake has finished and its handshaker was dropped.
     */
    public Runnable getDelegatedTask() {
        if (handshaker != null)
            return handshaker.getRunnableTask();
        else
            return null;
    }

    /**
     * Checks run in a fixed order and the first match wins. Example: a client in START with
     * nothing sent gets NEED_WRAP, and a server in START with nothing received gets NEED_UNWRAP.
     */
    public synchronized HandshakeStatus getHandshakeStatus() {
        // Queued records need a wrap in every state except CLOSED, closing states included.
        if (state != STATE_CLOSED && !recordBuffer.isEmpty())
            return HandshakeStatus.NEED_WRAP;
        // No handshaker, or a state outside START and HANDSHAKE_WAIT, means no handshake is under
        // way.
        if (handshaker == null || (state != STATE_START && state != STATE_HANDSHAKE_WAIT))
            return HandshakeStatus.NOT_HANDSHAKING;
        // Not started yet: only a server in its first handshake waits for the peer; a client, or a
        // renegotiating server, must send first.
        if (!handshaker.isHandshakeStarted())
            return serverMode && state == STATE_START ? HandshakeStatus.NEED_UNWRAP
             : HandshakeStatus.NEED_WRAP;
        // Started, nothing heard from the peer yet: its hello comes next.
        if (handshaker.peerStatus == -1)
            return HandshakeStatus.NEED_UNWRAP;
        try {
            // The handshaker's FINISHED here waits for the peer's Finished.
            ProtoSSLEngineResult.Status status = handshaker.wrapRecord();
            if (status == ProtoSSLEngineResult.Status.HS_NEED_WRAP)
                return HandshakeStatus.NEED_WRAP;
            if (status == ProtoSSLEngineResult.Status.HS_NEED_TASK)
                return HandshakeStatus.NEED_TASK;
            return HandshakeStatus.NEED_UNWRAP;
        } catch (IOException ioe) {
            // The failure has queued its alert.
            return HandshakeStatus.NEED_WRAP;
        }
    }

    /**
     * Like prepareHandshake() but with no state check, and it always replaces the handshaker; the
     * output it queues in recordBuffer is drained by the calling wrap().
     */
    private void restartHandshake() throws IOException {
        createHandshaker();
        if (handshaker instanceof ClientHandshaker)
            handshaker.sendHandshake();
        else if (state != STATE_START) {
            handshaker.sendHandshake();
            handshaker.handshakeHash.reset();
        }
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    /**
     * Set only by shutdownInbound(), which closeInbound(), shutdown(), failHandshake() and a
     * handshake error in unwrapRecords() reach.
     */
    public boolean isInboundDone() {
        return inboundDone;
    }

    /**
     * True only in STATE_CLOSED; while CLOSING it returns false even after closeOutbound() set
     * outboundDone, and wrap() reaches CLOSED once queued output is drained.
     */
    public boolean isOutboundDone() {
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    }

    /**
     * Queues a warning close alert (code 0) unless an alert was already sent.
     */
    public void closeOutbound() {
        shutdownOutbound(true);
    }

    /**
     * Runs once: it sets CLOSED_INBOUND if still in START and CLOSING otherwise, and clears the
     * saved session id and renegotiation data. With id true a close alert is queued, and a failure
     * to queue it is ignored.
     */
    private void shutdownOutbound(boolean id) {
        if (!outboundDone) {
            if (state == STATE_START)
                state = STATE_CLOSED_INBOUND;
            else
                state = STATE_CLOSING;
            lastSessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertDigest = null;
            outboundDone = true;
            if (id & !alertSent) {
                try {
                    writeAlert((byte) 1, (byte) 0);
                } catch (IOException ioex) {

                }
            }
        }
    }

    public void closeInbound() {
        shutdownInbound(true);
    }

    /**
     * Inbound mirror of shutdownOutbound(): the same state change and cleared data, guarded by
     * inboundDone instead.
     */
    private void shutdownInbound(boolean id) {
        if (!inboundDone) {
            if (state == STATE_START)
                state = STATE_CLOSED_INBOUND;
            else
                state = STATE_CLOSING;
            lastSessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertDigest = null;
            inboundDone = true;
            if (id & !alertSent) {
                try {
                    writeAlert((byte) 1, (byte) 0);
                } catch (IOException ioex) {

                }
            }
        }
    }

    /**
     * A started handshaker keeps its setting; the new value applies from the next handshaker.
     */
    public synchronized void setEnableSessionCreation(boolean create) {
        this.sessionCreation = create;
        if (handshaker != null) {
            if (!handshaker.isHandshakeStarted())
                handshaker.setEnableSessionCreation(sessionCreation);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    public int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }

    public int getApplicationBufferSize() {
        return APP_BUFFER_SIZE;
    }

    /**
     * Reads an alert's level and code and acts on them. A close alert ends the engine, other
     * warnings go to the handshaker, and any other level fails the engine by throwing rather than
     * returning.
     */
    private ProtoSSLEngineResult.Status handleAlert(RecordInputStream input) throws IOException {
        ProtoSSLEngineResult.Status retval = null;
        // The alert body is two bytes; each read returns -1 past the end.
        byte level = (byte) input.read();
        byte code = (byte) input.read();

        // A missing code byte reads as -1, and a -1 code is fatal alert 47.
        if (code == -1)
            failWithMessage((byte) 47, decode(""));

        if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.print(DebugLogger.out, currentThreadName());
            DebugLogger.print(DebugLogger.out, decode("") + version + decode(""));

            if (level == 2)
                DebugLogger.print(DebugLogger.out, decode(""));
            else if (level == 1)
                DebugLogger.print(DebugLogger.out, decode(""));
            else
                DebugLogger.print(DebugLogger.out, decode("") + (0xff & level)
                 + decode(""));
            DebugLogger.println(DebugLogger.out, AlertCodes.alertDescription(code));
        }

        // Level 1 is a warning.
        if (level == 1) {
            // A warning with code 0 is a close alert: fatal during the first handshake, otherwise
            // a clean shutdown reported as CLOSED.
            if (code == 0) {
                // change status.
                if (state == STATE_START)
                    failWithMessage((byte) 10,
                     decode(""));
                else {
                    shutdown();
                    retval = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                // Must inform the handshaker code of all warnings.
                if (handshaker != null) {
                    handshaker.handleAlert(code);
                }

                // change/keep status.
                retval = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        } else // fatal errors or disconnect
        {
            String message = decode("")
             + AlertCodes.alertDescription(code);

            // Only want one exception out of this layer.
            if (handshakeError == null)
                handshakeError = AlertCodes.newAlertException(code, message);

            // handshakeError is already set here, so failHandshake() takes its second-failure
            // branch: no alert is sent back, the engine shuts down and this alert's exception is
            // thrown.
            failWithMessage((byte) 10, message);
        }
        return retval;
    }

    public void onEpochChange(boolean write) throws IOException {

    }

    public String getPeerHostName() {
        return getPeerHost();
    }

    public int getPort() {
        return getPeerPort();
    }

    /**
     * There is no local port to report, so the value is always -1.
     */
    public int getLocalPort() {
        return -1;
    }

    /**
     * Closes without any alert, unlike closeOutbound().
     */
    public void close() {
        shutdown();
    }

    /**
     * Resolves peerHost on each call, and an unknown host gives null; with a null peerHost,
     * InetAddress.getByName() returns a loopback address.
     */
    public String getRemoteAddress() {
        try {
            return InetAddress.getByName(getPeerHostName()).getHostAddress();
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Turns any exception into a thrown SSLException and never returns normally. While closing or
     * closed the exception is only wrapped; otherwise failWithCause() queues a fatal alert and
     * records the error.
     */
    public void handleException(Exception excp) throws SSLException {
        if (state == STATE_CLOSING || state == STATE_CLOSED_INBOUND || state == STATE_CLOSED)
            throw (SSLException) new SSLException(excp.toString()).initCause(excp);
        // A plain IOException gets alert 10; the SSLException that failWithCause() throws is
        // caught and rethrown with the original exception's text as its message.
        if (!(excp instanceof SSLException) && excp instanceof IOException) {
            try {
                failWithCause((byte) 10, excp);
            } catch (IOException ioe) {
                throw (SSLException) new SSLException(excp.toString()).initCause(ioe);
            }
        }
        // SSLExceptions use alert 10; everything else, such as runtime exceptions, uses alert 80.
        failWithCause(excp instanceof SSLException ? (byte) 10
         : (byte) 80, excp);
    }

    /**
     * Packs application data from src into one record, or two when the CBC split applies, written
     * straight into dst. Whole source buffers are taken until the next would push the total past
     * APP_BUFFER_SIZE. A destination that is too small restores the sources and reports
     * BUFFER_OVERFLOW with nothing consumed.
     */
    private ProtoSSLEngineResult wrapRecords(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException {
        int bytesProduced = 0;
        int bytesConsumed = 0;
        // Saved positions let both exception paths rewind every source.
        int[] bufferPositions = new int[src.length];
        for (int x = 0; x < src.length; x++)
            bufferPositions[x] = src[x].position();
        int dstAvailSpace = 0;
        for (int x = 0; x < dst.length; x++)
            dstAvailSpace += dst[x].remaining();

        try {
            synchronized (lock) {
                // Split path: the first byte goes in a record of its own and the rest in a second
                // record.
                if (needsCbcSplit()) {
                    // Sums whole buffers up to the 16384-byte limit. Example: buffers of 10000 and
                    // 8000 bytes give 10000, since adding the second would exceed it.
                    int appDataLength = 0;

                    // Calculate how much data to write avoiding too much
                    for (int x = 0; x < src.length; x++) {
                        appDataLength += src[x].remaining();

                        if (appDataLength > APP_BUFFER_SIZE) {
                            appDataLength -= src[x].remaining();
                            break;
                        }
                    }
                    // A single byte is not split; it goes out as one record through the loop
                    // below.
                    if (appDataLength > 1) // is enough application
                                           // data to apply split.
                    {
                        // Both records must fit before anything is written: each needs the
                        // cipher's output size for its data plus MAC, plus a 5-byte record header.
                        // Example: 100 bytes need the sizes for 1 and for 99 bytes plus MAC, plus
                        // 10 header bytes.
                        if (dstAvailSpace < (writeCipher.getOutputSize(1 + writeMac.getMacSize())
                         + 5 + (writeCipher
                         .getOutputSize((appDataLength - 1) + writeMac.getMacSize()) + 5))) {
                            recordWriter.record.reset(); // discard any buffered data.
                            throw new BufferOverflowException();
                        }

                        // Transfer the first byte of application data
                        // into its own record.
                        byte appData = 0;
                        // Takes the first byte of the first non-empty buffer and advances that
                        // buffer by one, so the loop below sees only the remaining bytes.
                        for (int x = 0; x < src.length; x++) {
                            if (src[x].remaining() > 0) {
                                appData = src[x].get(src[x].position());

                                recordWriter.record.write(appData);
                                bytesConsumed++;
                                src[x].position(src[x].position() + 1); // simulate
                                                                        // a
                                                                        // read
                                break;
                            }

                        }

                        // Write record of transferred data.
                        if (recordWriter.record
                         .exceedsRecord(dstAvailSpace, writeMac, writeCipher)) {

                            recordWriter.record.reset(); // discard data from
                                                                // send buffer

                            // Buffer is full ... report buffer overflow.
                            throw new BufferOverflowException();
                        }

                        // MAC first, then encryption, as in writeRecord().
                        recordWriter.record.writeMessage(writeMac);
                        recordWriter.record.encryptPayload(writeCipher);

                        // do not flush it yet in case there is more data
                        bytesProduced += recordWriter.record.fillBuffers(dst, false);
                    }

                    // bytesConsumed already counts the split byte, so the 16384-byte limit covers
                    // both records. Example: one 100-byte buffer gives 1 + 99 = 100.
                    for (int x = 0; x < src.length; x++) {
                        bytesConsumed += src[x].remaining();

                        if (bytesConsumed > APP_BUFFER_SIZE) {
                            bytesConsumed -= src[x].remaining();
                            break;
                        }

                        // Heap buffers are copied from their backing array and then advanced by
                        // hand; direct ones are read through a temporary array, which advances
                        // them.
                        if (src[x].hasArray()) {
                            recordWriter.record.write(src[x].array(), src[x].position()
                             + src[x].arrayOffset(), src[x].remaining());
                            src[x].position(src[x].position() + src[x].remaining());
                        } else {
                            byte[] appData = new byte[src[x].remaining()];
                            src[x].get(appData, 0, appData.length);
                            recordWriter.record.write(appData);
                        }
                    }

                    // Write record of transferred data.
                    if (recordWriter.record.exceedsRecord(dstAvailSpace, writeMac, writeCipher)) {

                        recordWriter.record.reset(); // discard data from send
                                                            // buffer

                        // Buffer is full ... report buffer overflow.
                        throw new BufferOverflowException();
                    }

                    recordWriter.record.writeMessage(writeMac);
                    recordWriter.record.encryptPayload(writeCipher);

                    // NOW flush this out!
                    bytesProduced += recordWriter.record.fillBuffers(dst, true);
                } else {
                    // Unsplit path: the same buffer selection, packed into a single record.
                    for (int x = 0; x < src.length; x++) {
                        bytesConsumed += src[x].remaining();

                        // Stops before a buffer that would pass 16384 bytes; that buffer and the
                        // rest wait for the next wrap.
                        if (bytesConsumed > APP_BUFFER_SIZE) {
                            bytesConsumed -= src[x].remaining();
                            break;
                        }

                        if (src[x].hasArray()) {
                            recordWriter.record.write(src[x].array(), src[x].position()
                             + src[x].arrayOffset(), src[x].remaining());
                            src[x].position(src[x].position() + src[x].remaining());
                        } else {
                            byte[] appData = new byte[src[x].remaining()];
                            src[x].get(appData, 0, appData.length);
                            recordWriter.record.write(appData);
                        }
                    }

                    // Write record of transferred data.
                    if (recordWriter.record.exceedsRecord(dstAvailSpace, writeMac, writeCipher)) {

                        recordWriter.record.reset(); // discard data from send
                                                            // buffer

                        // Buffer is full ... report buffer overflow.
                        throw new BufferOverflowException();
                    }

                    recordWriter.record.writeMessage(writeMac);
                    recordWriter.record.encryptPayload(writeCipher);

                    // NOW flush this out!
                    bytesProduced = recordWriter.record.fillBuffers(dst, true);
                }

                // The first application record after new keys lets later calls use the split.
                if (freshHandshake)
                    freshHandshake = false;
            }
        } catch (IOException ioex) {
            // I/O failures go to handleException(), which throws.
            handleException(ioex);
            for (int x = 0; x < src.length; x++)
                src[x].position(bufferPositions[x]);
        } catch (RuntimeException re) {
            // Runtime failures restore every source position; an overflow from a space check
            // returns BUFFER_OVERFLOW with zero counts, and anything else goes to
            // handleException().
            for (int x = 0; x < src.length; x++)
                src[x].position(bufferPositions[x]);
            if (re instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            else
                handleException(re);
        }
        // On the split path bytesProduced covers both records.
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, bytesConsumed,
         bytesProduced);
    }

    /**
     * Null after either shutdown method.
     */
    public OpaqueBytes getSessionIdBytes() {
        return lastSessionId;
    }

    /**
     * Reset to false by either shutdown method.
     */
    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean state) {
        secureRenegotiation = state;
    }

    /**
     * These getters return the stored arrays themselves, while the setters below copy their
     * argument, so later changes to the caller's array do not reach the engine; a null argument
     * throws NullPointerException.
     */
    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    public void setClientVerifyData(byte[] value) {
        clientVerifyData = new byte[value.length];
        System.arraycopy(value, 0, clientVerifyData, 0, value.length);
    }

    public void setServerVerifyData(byte[] value) {
        serverVerifyData = new byte[value.length];
        System.arraycopy(value, 0, serverVerifyData, 0, value.length);
    }

    public byte[] getPeerCertDigest() {
        return peerCertDigest;
    }

    public void setPeerCertDigest(byte[] value) {
        peerCertDigest = new byte[value.length];
        System.arraycopy(value, 0, peerCertDigest, 0, value.length);
    }

    // Reverses the XOR encoding of this class's string constants.
    private static String decode(String text) {
        // Each character is XORed with one of five fixed keys, chosen by its index modulo 5, so
        // index 5 reuses the key of index 0; the output is as long as the input, and applying the
        // method twice gives back the input.
        char[] chars = text.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            int key;
            switch (x % 5) {
            case 0:
                key = 54;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 120;
                break;
            case 3:
                key = 93;
                break;
            default:
                key = 60;
                break;
            }
            chars[x] = (char) (chars[x] ^ key);
        }
        return new String(chars);
    }

    /**
     * Decided once in the static initializer; when true, a client's first handshake adds the
     * EMPTY_RENEGOTIATION_SCSV marker to its suites.
     */
    static boolean ciphersRestricted;
    static {

        if (DebugLogger.isEnabled(decode("")))
            if (DebugFlags.enabled)
                DebugLogger.println(DebugLogger.out,
                 decode(""));
            else
                DebugLogger.println(DebugLogger.out,
                 decode(""));

        // The system property is read inside doPrivileged, so the lookup can succeed under a
        // security manager that restricts the callers.
        String policy = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperties()
                 .getProperty(decodeProperty(""));
            }

            // Reverses the XOR encoding of the property name.
            private String decodeProperty(String text) {
                // Same scheme as decode(), but with its own five keys.
                char[] chars = text.toCharArray();
                for (int x = 0; x < chars.length; x++) {
                    int key;
                    switch (x % 5) {
                    case 0:
                        key = 46;
                        break;
                    case 1:
                        key = 30;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 101;
                        break;
                    }
                    chars[x] = (char) (chars[x] ^ key);
                }
                return new String(chars);
            }
        });
        // An unset property gives true; a set property gives true unless it equals a fixed string,
        // ignoring case.
        if (policy != null)
            ciphersRestricted = !policy.equalsIgnoreCase(decode(""));
        else
            ciphersRestricted = true;

        if (DebugLogger.isEnabled(decode("")))

            if (ciphersRestricted) {
                DebugLogger
                 .println(
                  DebugLogger.out,
                  decode(""));
            } else {
                DebugLogger
                 .println(
                  DebugLogger.out,
                  decode(""));
            }
    }

}
