/*
 * Runs the client side of an SSL/TLS handshake over the transport and session objects inherited
 * from HandshakeState. createHandshakeMessage builds the ClientHello and may offer a cached
 * session, then handleMessage checks each server message against the ones already seen and updates
 * the shared fields: session, peerPublicKey, the DH values and certificateRequest. When
 * ServerHelloDone arrives, the client flight is written at once, unless delegateTasks is set. In
 * that case the slow steps are parked in pendingTasks as the inner task classes, and unwrapRecord
 * and wrapRecord use peerStatus to write the remaining messages once those tasks finish. Finished
 * verification closes the handshake and may cache the session.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Each instance serves one handshake: fields filled in by earlier server messages are read by
 * later steps, so the methods depend on the message order that handleMessage enforces.
 */
final class ClientHandshaker
  extends HandshakeState
{
  /**
   * Set only when the server sends a certificate request message; a non-null value later makes the
   * client send a Certificate message, possibly an empty one.
   */
  private HandshakeMessage.CertificateRequestMsg certificateRequest;
  /**
   * Starts as the key from the server's leaf certificate; for RSA key exchange a verified
   * ServerKeyExchange replaces it with the temporary key carried in that message.
   */
  private PublicKey peerPublicKey;
  /**
   * Client DH key pair; for ephemeral and anonymous DH it is created from the server's modulus and
   * generator, either inline or by DhKeyGenTask.
   */
  private DHKeyAgreement dhKeyPair;
  /**
   * The server's DH public value from ServerKeyExchange, later combined with dhKeyPair to compute
   * the premaster secret.
   */
  private BigInteger serverDhPublicValue;
  /**
   * Cleared by each ServerHello and set when a ServerKeyExchange arrives; it decides which
   * key-exchange name is passed to the trust manager for RSA_EXPORT suites.
   */
  private boolean serverKeyExchangeReceived;
  /**
   * True when this handshake runs on a connection that already completed one; it switches
   * certificate-digest and renegotiation-info checks from "record" to "compare".
   */
  private boolean renegotiating;
  
  ClientHandshaker(EngineCallbacks callbacks, SSLContextImpl context, ProtocolList enabledProtocols, boolean renegotiating)
  {
    super(callbacks, context, enabledProtocols, true, true);
    
    this.renegotiating = renegotiating;
  }
  
  /**
   * Dispatches one server handshake message whose body is read from input; len is the body length
   * that some message parsers need. Types must arrive in increasing order. For example, after a
   * Certificate (11) a second Certificate or a ServerHello (2) is rejected, while a
   * CertificateRequest (13) is accepted. HelloRequest (0) is exempt because it may come at any
   * time.
   */
  void handleMessage(byte type, int len)
    throws IOException
  {
    if ((this.handshakeStatus >= type) && (type != 0)) {
      throw new SSLProtocolException(decode("") + type);
    }
    switch (type)
    {
    // HelloRequest, server hello, Certificate, ServerKeyExchange, CertificateRequest,
    // ServerHelloDone and Finished are handled here by type number; any other type is a protocol
    // error.
    case 0: 
      handleHelloRequest(new HandshakeMessage.HelloRequestMsg(this.input));
      break;
    case 2: 
      serverHello(new HandshakeMessage.ServerHelloMsg(this.input, len));
      break;
    case 11: 
      // An anonymous DH suite has no server certificate, so receiving one ends the handshake with
      // alert 10.
      if (this.suiteKind == CipherConstants.KEX_DH_ANON)
      {
        this.transport.failWithMessage((byte)10, decode(""));
      }
      HandshakeMessage.CertificateMsg msg;
      X509Certificate[] certificates;
      // Delegated mode parses the chain now but defers the trust-manager check to CertVerifyTask,
      // so the session can still record the chain and key before that check has run.
      if (this.delegateTasks)
      {
        msg = new HandshakeMessage.CertificateMsg(this.input);
        
        certificates = msg.getCertificates();
        if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
          msg.dump(System.out);
        }
        // An empty chain gives alert 42, since the code below reads element 0.
        if (certificates.length == 0) {
          this.transport.failWithMessage((byte)42, decode(""));
        }
        CertVerifyTask task = new CertVerifyTask(certificates);
        this.pendingTasks.put(CertVerifyTask.class, task);
        // The SHA-style digest of the leaf certificate ties the server identity across
        // renegotiations. The first handshake stores it on the transport; a renegotiation must
        // present a certificate with the same digest or it fails with alert 40.
        if (this.trackPeerCertificate)
        {
          MessageDigest md = CryptoFactory.getPeerCertDigest();
          byte[] certDigest = null;
          try
          {
            certDigest = md.digest(certificates[0].getEncoded());
          }
          catch (CertificateEncodingException cee)
          {
            this.transport.failWithMessage((byte)40, decode(""));
          }
          if (this.renegotiating)
          {
            if ((this.transport.getPeerCertDigest() == null) || (!MessageDigest.isEqual(this.transport.getPeerCertDigest(), certDigest))) {
              this.transport.failWithMessage((byte)40, decode(""));
            }
          }
          else {
            this.transport.setPeerCertDigest(certDigest);
          }
        }
        this.session.setPeerCertificates(certificates);
        this.peerPublicKey = certificates[0].getPublicKey();
        if (DebugLogger.isEnabled(decode("")))
        {
          DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
        }
        break;
      }
      else
      {
        // The inline path runs the trust check first, and then reads the key back from the chain
        // that handleServerCertificate stored on the session.
        handleServerCertificate(new HandshakeMessage.CertificateMsg(this.input));
      }
      this.peerPublicKey = this.session.getPeerCertificates()[0].getPublicKey();
      
      break;
    
    case 12: 
      // Set before parsing so that CertVerifyTask, which may run later, sees that a
      // ServerKeyExchange came for RSA_EXPORT.
      this.serverKeyExchangeReceived = true;
      // The parser follows the suite kind. RSA messages are checked against the certificate key.
      // Anonymous DH messages carry no signature, so no key is passed. DHE messages are verified
      // with the certificate key over both randoms. Every other kind, fixed DH among them, must
      // not send this message.
      if ((this.suiteKind == CipherConstants.KEX_RSA) || (this.suiteKind == CipherConstants.KEX_RSA_EXPORT)) {
        try
        {
          handleServerKeyExchange(new HandshakeMessage.RsaServerKeyExchangeMsg(this.input, this.peerPublicKey, len));
        }
        catch (GeneralSecurityException gse)
        {
          throwSSLException(decode(""), gse);
        }
      } else if (this.suiteKind == CipherConstants.KEX_DH_ANON) {
        try
        {
          handleDhServerKeyExchange(new HandshakeMessage.DhServerKeyExchangeMsg(this.input, this.cipherSuite.exportable));
        }
        catch (GeneralSecurityException gse)
        {
          throwSSLException(decode(""), gse);
        }
      } else if ((this.suiteKind == CipherConstants.KEX_DHE_DSS) || (this.suiteKind == CipherConstants.KEX_DHE_RSA))
      {
        try
        {
          handleDhServerKeyExchange(new HandshakeMessage.DhServerKeyExchangeMsg(this.input, this.peerPublicKey, this.clientRandom.bytes, this.serverRandom.bytes, len, this.cipherSuite.exportable));
        }
        catch (GeneralSecurityException gse)
        {
          throwSSLException(decode(""), gse);
        }
      } else {
        throw new SSLProtocolException(decode("") + this.suiteKind);
      }
      break;
    case 13: 
      // Anonymous servers may not ask for a client certificate; the request is only stored here
      // and acted on in handleServerHelloDone.
      if (this.suiteKind == CipherConstants.KEX_DH_ANON) {
        throw new SSLHandshakeException(decode(""));
      }
      this.certificateRequest = new HandshakeMessage.CertificateRequestMsg(this.input);
      if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
        this.certificateRequest.dump(System.out);
      }
      break;
    case 14: 
      handleServerHelloDone(new HandshakeMessage.ServerHelloDoneMsg(this.input));
      break;
    case 20: 
      handleFinished(new HandshakeMessage.FinishedMsg(this.protocolVersion, this.input));
      
      break;
    default: 
      throw new SSLProtocolException(decode("") + type);
    }
    // Records the highest type seen, so a late HelloRequest (0) never lowers the ordering guard.
    if (this.handshakeStatus < type) {
      this.handshakeStatus = type;
    }
  }
  
  /**
   * A HelloRequest restarts the handshake only when handshakeStatus is below 1, that is before any
   * server message of this handshake was taken; one arriving mid-handshake is ignored.
   */
  private void handleHelloRequest(HandshakeMessage.HelloRequestMsg msg)
    throws IOException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    if (this.handshakeStatus < 1) {
      sendHandshake();
    }
  }
  
  /**
   * Takes the negotiated version, random, suite and compression, runs the renegotiation-info
   * checks, and then either resumes the cached session or creates a new one. Resumption skips
   * straight to waiting for the server Finished.
   */
  private void serverHello(HandshakeMessage.ServerHelloMsg hello)
    throws IOException
  {
    this.serverKeyExchangeReceived = false;
    
    boolean secureRenegotiation = false;
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      hello.dump(System.out);
    }
    // With an anonymous suite there is no chain to check. A CertTrustManager delegate refuses it
    // outright; any other trust manager is asked with a null chain and the key-exchange name, and
    // an IllegalArgumentException or CertificateException from it aborts the handshake.
    if (hello.cipherSuite.keyExchange == CipherConstants.KEX_DH_ANON)
    {
      TrustManagerWrapper wrapper = (TrustManagerWrapper)this.policy.getTrustManager();
      X509TrustManager x509 = wrapper.delegate;
      if ((x509 instanceof CertTrustManager)) {
        throw new SSLHandshakeException(decode("") + hello.cipherSuite);
      }
      String keyExchangeString = hello.cipherSuite.keyExchange.name;
      if (!this.delegateTasks) {
        try
        {
          wrapper.checkServerTrusted(null, keyExchangeString);
        }
        catch (IllegalArgumentException e)
        {
          throw new SSLHandshakeException(decode("") + x509.getClass().getName() + decode("") + hello.cipherSuite);
        }
        catch (CertificateException ce)
        {
          throw new SSLHandshakeException(decode("") + x509.getClass().getName() + decode("") + hello.cipherSuite);
        }
      }
      else
      {
        // The delegated path hands CertVerifyTask a null chain with the auth type already set, so
        // its run() skips deriving the name from the suite.
        CertVerifyTask task = new CertVerifyTask(null);
        
        task.setAuthType(keyExchangeString);
        this.pendingTasks.put(CertVerifyTask.class, task);
        if (DebugLogger.isEnabled(decode("")))
        {
          DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
        }
      }
      
      if (this.trackPeerCertificate) {
        // If an earlier handshake recorded a server certificate digest, switching to an anonymous
        // server during renegotiation fails with alert 40.
        if (this.renegotiating)
        {
          if (this.transport.getPeerCertDigest() != null) {
            this.transport.failWithMessage((byte)40, decode(""));
          }
        }
        else {
          // no peer certificate: the digest stays unset (null) on the first handshake
        }
      }
    }
    ProtocolVersion version = hello.protocolVersion;
    if (!this.parameters.supports(version)) {
      throw new SSLHandshakeException(decode("") + version);
    }
    setProtocolVersion(version);
    this.serverRandom = hello.serverRandom;
    // Alert 47 is sent if the suite chosen by the server is not acceptable here, or if compression
    // is anything other than 0.
    if (!isAcceptable(hello.cipherSuite)) {
      this.transport.failWithMessage((byte)47, decode("") + this.cipherSuite);
    }
    setCipherSuite(hello.cipherSuite);
    if (hello.compression != 0) {
      this.transport.failWithMessage((byte)47, decode("") + hello.compression);
    }
    // On the first handshake the result of checkRenegotiationInfo is stored on the transport and
    // later renegotiations rely on it; legacyServerMode 1 or 3 refuses a server without that
    // support.
    if (!this.renegotiating)
    {
      secureRenegotiation = checkRenegotiationInfo(hello);
      
      this.transport.setSecureRenegotiation(secureRenegotiation);
      if (!secureRenegotiation)
      {
        if ((this.legacyServerMode == 1) || (this.legacyServerMode == 3)) {
          this.transport.failWithMessage((byte)40, decode(""));
        } else if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
          System.out.println(decode(""));
        }
      }
    }
    else {
      // When renegotiating, a connection that was marked secure must pass verifyRenegotiationInfo.
      // Otherwise renegotiationMode 1 allows the insecure renegotiation unless the server now
      // sends the extension. Any other mode refuses it, and on TLS 1.0 and later a warning alert
      // 100 goes out before the fatal alert 40.
      if (this.transport.isSecureRenegotiation())
      {
        verifyRenegotiationInfo(hello);
      }
      else
      {
        if (this.renegotiationMode == 1)
        {
          if (hello.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
            this.transport.failWithMessage((byte)40, decode(""));
          }
          if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
          {
            System.out.println(decode(""));
          }
        }
        else
        {
          if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
          {
            System.out.println(decode(""));
          }
          if (this.protocolVersion.code >= ProtocolVersion.TLS10.code)
          {
            this.transport.sendWarningAlert((byte)100);
            
            this.transport.failWithMessage((byte)40, decode(""));
          }
          else
          {
            this.transport.failWithMessage((byte)40, decode(""));
          }
        }
      }
    }
    
    // A non-null session here is the cached one offered in the ClientHello. An equal session id
    // from the server means resumption, and then the suite and version must match the cached ones
    // exactly.
    if (this.session != null) {
      if (this.session.getSessionId().equals(hello.sessionId))
      {
        CipherSuite hisSuite = this.session.getCipherSuiteInfo();
        if (this.cipherSuite != hisSuite) {
          throw new SSLProtocolException(decode(""));
        }
        ProtocolVersion hisVersion = this.session.getProtocolVersion();
        if (this.protocolVersion != hisVersion) {
          throw new SSLProtocolException(decode(""));
        }
        this.resumingSession = true;
        
        // Setting 19 leaves Finished (20) as the only server message handleMessage will accept
        // next. Keys come from the cached master secret, inline or later through DeferredKeyTask,
        // and unwrapRecord waits on that task when peerStatus is 19.
        this.handshakeStatus = 19;
        if (this.delegateTasks)
        {
          DeferredKeyTask task = new DeferredKeyTask(this.session.getMasterSecret());
          
          this.pendingTasks.put(DeferredKeyTask.class, task);
          this.peerStatus = 19;
          if (DebugLogger.isEnabled(decode(""))) {
            DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
          }
        }
        else {
          deriveKeyBlock(this.session.getMasterSecret());
        }
        if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
        {
          System.out.println(decode("") + this.session);
        }
        return;
      }
      // A different id means the server started a new session, so the cached one is dropped; that
      // is an error if new sessions are not allowed.
      this.session = null;
      if (!this.enableSessionCreation) {
        throw new SSLException(decode(""));
      }
    }
    // Only the renegotiation-info extension is allowed in a new session's ServerHello; any other
    // type gets alert 110.
    for (Extension oneExt : (List<Extension>)hello.extensions.getAll())
    {
      ExtensionType extType = oneExt.type;
      if (extType != ExtensionType.RENEGOTIATION_INFO) {
        this.transport.failWithMessage((byte)110, decode("") + extType);
      }
    }
    // The new session is keyed by peer host and port, the same pair createHandshakeMessage uses to
    // look sessions up in the cache.
    this.session = new SessionImpl(this.protocolVersion, this.cipherSuite, hello.sessionId, this.transport.getPeerHostName(), this.transport.getPort());
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
    {
      System.out.println(decode("") + this.cipherSuite);
    }
  }
  
  /**
   * The signature is checked with the certificate key over both randoms before peerPublicKey is
   * replaced. Doing these in the other order would verify with the unauthenticated key from the
   * message itself.
   */
  private void handleServerKeyExchange(HandshakeMessage.RsaServerKeyExchangeMsg msg)
    throws IOException, GeneralSecurityException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    if (!msg.verify(this.peerPublicKey, this.clientRandom, this.serverRandom)) {
      this.transport.failWithMessage((byte)40, decode(""));
    }
    this.peerPublicKey = msg.getPublicKey();
  }
  
  /**
   * Builds the client DH pair on the server's group; the 512 or 1024 passed to init follows the
   * message's 512-bit flag.
   */
  private void initDhKeyPair(BigInteger dh_p, BigInteger dh_g, boolean is512)
  {
    this.dhKeyPair = new DHKeyAgreement(dh_p, dh_g);
    int keyLen = is512 ? 512 : 1024;
    this.dhKeyPair.init(this.policy.getSecureRandom(), keyLen);
  }
  
  /**
   * Only the key-pair generation is deferred in delegated mode; the server public value is stored
   * now in both modes, so it is ready when the premaster secret is computed.
   */
  private void handleDhServerKeyExchange(HandshakeMessage.DhServerKeyExchangeMsg msg)
    throws IOException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    if (this.delegateTasks)
    {
      DhKeyGenTask dhTask = new DhKeyGenTask(msg.getModulus(), msg.getGenerator(), msg.isUse512());
      
      this.pendingTasks.put(DhKeyGenTask.class, dhTask);
      if (DebugLogger.isEnabled(decode(""))) {
        DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
      }
    }
    else {
      initDhKeyPair(msg.getModulus(), msg.getGenerator(), msg.isUse512());
    }
    this.serverDhPublicValue = msg.getPublicValue();
  }
  
  /**
   * Runs after the last server message of the first flight. It picks a client certificate if one
   * was asked for, then either queues the tasks or writes Certificate, ClientKeyExchange,
   * CertificateVerify and Finished in that order.
   */
  private void handleServerHelloDone(HandshakeMessage.ServerHelloDoneMsg msg)
    throws IOException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    // Flushes the input side's pending hash data before the client starts writing its own messages
    // into the same handshake hash.
    this.input.flushHash();
    
    PrivateKey clientPrivateKey = null;
    HandshakeMessage.CertificateMsg certMsg = null;
    X509Certificate[] certChain = null;
    String alias = null;
    if (this.certificateRequest != null)
    {
      X509KeyManager km = this.policy.getKeyManager();
      if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
      {
        System.out.println(decode("") + km.getClass().getName());
      }
      // Each known certificate type code from 1 to 4 maps to one key-type name, unknown codes are
      // skipped and repeats are dropped. For example, codes {1, 1, 7} give a one-element list, so
      // the key manager is asked about a single type.
      ArrayList clientTypesList = new ArrayList(4);
      for (int i = 0; i < this.certificateRequest.certificateTypes.length; i++)
      {
        String clientTypeStr;
        switch (this.certificateRequest.certificateTypes[i])
        {
        case 1: 
          clientTypeStr = decode("");
          break;
        case 2: 
          clientTypeStr = decode("");
          break;
        case 3: 
          clientTypeStr = decode("");
          break;
        case 4: 
          clientTypeStr = decode("");
          break;
        default: 
          clientTypeStr = null;
        }
        if ((clientTypeStr != null) && (!clientTypesList.contains(clientTypeStr))) {
          clientTypesList.add(clientTypeStr);
        }
      }
      int ct = clientTypesList.size();
      // If no request code was recognised, no alias is chosen. The client then answers with an
      // empty certificate on TLS or a warning on SSLv3.
      if (ct != 0)
      {
        String[] clientTypes = (String[])clientTypesList.toArray(new String[ct]);
        if (this.delegateTasks)
        {
          ClientCertChooserTask task = null;
          try
          {
            // If building the chooser task fails, the error is only logged and no task is queued;
            // unwrapRecord then reads ccTask from pendingTasks when certificateRequest is set.
            task = new ClientCertChooserTask(clientTypes, this.certificateRequest.getAuthorities());
          }
          catch (IOException e)
          {
            if (DebugLogger.isEnabled(decode("")))
            {
              DebugLogger.printWithLabel(DebugLogger.tag, e.toString());
              e.printStackTrace();
            }
          }
          if (task != null)
          {
            this.pendingTasks.put(ClientCertChooserTask.class, task);
            if (DebugLogger.isEnabled(decode("")))
            {
              DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
            }
          }
        }
        else
        {
          alias = km.chooseClientAlias(clientTypes, this.certificateRequest.getAuthorities(), null);
        }
      }
      // With no alias, TLS 1.0 and later sends an empty Certificate message, while older protocols
      // send warning alert 41 and no message.
      if (!this.delegateTasks)
      {
        if (alias != null)
        {
          certChain = km.getCertificateChain(alias);
          certMsg = new HandshakeMessage.CertificateMsg(certChain);
          
          clientPrivateKey = km.getPrivateKey(alias);
          this.session.setAccessed(true);
        }
        else
        {
          if (this.protocolVersion.code >= ProtocolVersion.TLS10.code) {
            certMsg = new HandshakeMessage.CertificateMsg(new X509Certificate[0]);
          } else {
            this.transport.sendWarningAlert((byte)41);
          }
        }
        if (certMsg != null)
        {
          this.session.setLocalCertificates(certChain);
          if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
          {
            certMsg.dump(System.out);
          }
          certMsg.writeTo(this.output);
        }
      }
    }
    // Delegated mode stops here with peerStatus 14; unwrapRecord writes the rest once the queued
    // tasks report ready.
    if (this.delegateTasks)
    {
      PreMasterSecretTask preMasterSecretTask = new PreMasterSecretTask();
      
      this.pendingTasks.put(PreMasterSecretTask.class, preMasterSecretTask);
      this.peerStatus = 14;
      if (DebugLogger.isEnabled(decode(""))) {
        DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
      }
      return;
    }
    HandshakeMessage keyExchangeMsg = null;
    if ((this.suiteKind == CipherConstants.KEX_RSA) || (this.suiteKind == CipherConstants.KEX_RSA_EXPORT)) {
      // RSA suites encrypt a fresh premaster secret to peerPublicKey, which may be the
      // ServerKeyExchange key. Fixed-DH suites send an empty exchange. DHE and anonymous DH send
      // the client DH public value.
      keyExchangeMsg = new RsaClientKeyExchange(this.protocolVersion, this.parameters.maxVersion, this.policy.getSecureRandom(), this.peerPublicKey);
    } else if ((this.suiteKind == CipherConstants.KEX_DH_RSA) || (this.suiteKind == CipherConstants.KEX_DH_DSS)) {
      keyExchangeMsg = new DhClientKeyExchange();
    } else if ((this.suiteKind == CipherConstants.KEX_DHE_DSS) || (this.suiteKind == CipherConstants.KEX_DHE_RSA) || (this.suiteKind == CipherConstants.KEX_DH_ANON)) {
      keyExchangeMsg = new DhClientKeyExchange(this.dhKeyPair.getPublicValue());
    } else {
      throw new RuntimeException(decode("") + this.suiteKind);
    }
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      keyExchangeMsg.dump(System.out);
    }
    keyExchangeMsg.writeTo(this.output);
    
    this.output.finish();
    this.output.flush();
    byte[] preMasterSecret;
    // RSA takes the premaster secret generated inside the key-exchange message; the DH kinds
    // combine the client key pair with the server public value.
    if ((this.suiteKind == CipherConstants.KEX_RSA) || (this.suiteKind == CipherConstants.KEX_RSA_EXPORT)) {
      preMasterSecret = ((RsaClientKeyExchange)keyExchangeMsg).preMasterSecret;
    } else {
      preMasterSecret = this.dhKeyPair.computeSecret(this.serverDhPublicValue, true);
    }
    // The master secret must exist before CertificateVerify, which receives it, and before
    // Finished; the premaster bytes are zeroed right after.
    processMasterSecret(preMasterSecret);
    Arrays.fill(preMasterSecret, (byte)0);
    if (clientPrivateKey != null)
    {
      HandshakeMessage.CertificateVerifyMsg certVerify = null;
      try
      {
        // CertificateVerify is built after ClientKeyExchange has been written and finished, so the
        // hash it signs covers that message. It is sent only when a private key was found for the
        // chosen alias.
        certVerify = new HandshakeMessage.CertificateVerifyMsg(this.protocolVersion, this.handshakeHash, clientPrivateKey, this.session.getMasterSecret(), this.policy.getSecureRandom());
      }
      catch (GeneralSecurityException e1)
      {
        this.transport.failHandshake((byte)40, decode(""), e1);
      }
      if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
      {
        certVerify.dump(System.out);
      }
      certVerify.writeTo(this.output);
      this.output.finish();
    }
    sendFinished();
  }
  
  /**
   * The 2 selects the server side's verify data and sendFinished uses 1 for the client side. The
   * server's verify data is stored before the result is checked, and a mismatch ends the handshake
   * with alert 47.
   */
  private void handleFinished(HandshakeMessage.FinishedMsg msg)
    throws IOException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    boolean verified = msg.verify(this.protocolVersion, this.handshakeHash, 2, this.session.getMasterSecret());
    
    this.transport.setServerVerifyData(msg.getVerifyData());
    if (!verified) {
      this.transport.failWithMessage((byte)47, decode(""));
    }
    // On resumption the server sends Finished first, so the client replies with its own here; the
    // hash is flushed first so the reply covers the server Finished.
    if (this.resumingSession)
    {
      this.input.flushHash();
      sendFinished();
      this.peerStatus = 20;
    }
    this.session.setLastAccessedTime(System.currentTimeMillis());
    // Only a newly created, resumable session goes into the client cache, where
    // createHandshakeMessage can find it by host and port.
    if (!this.resumingSession) {
      if (this.session.isResumable())
      {
        if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
          System.out.println(decode(""));
        }
        SessionCache clientCache = (SessionCache)this.policy.engineGetClientSessionContext();
        
        clientCache.putSession(this.session);
      }
      else if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
      {
        System.out.println(decode("") + this.session);
      }
    }
  }
  
  /**
   * Stores the client verify data on the transport, where a later renegotiation's ClientHello
   * reads it, then writes Finished. Setting 19 makes the server Finished (20) the only message
   * accepted next.
   */
  private void sendFinished()
    throws IOException
  {
    HandshakeMessage.FinishedMsg msg = new HandshakeMessage.FinishedMsg(this.protocolVersion, this.handshakeHash, 1, this.session.getMasterSecret());
    this.transport.setClientVerifyData(msg.getVerifyData());
    
    sendFinished(msg);
    this.handshakeStatus = 19;
  }
  
  /**
   * Builds the ClientHello and decides which session to offer. A cached session for this host and
   * port is dropped if its suite is no longer acceptable or its version is unsupported. A kept
   * session supplies its id and version.
   */
  HandshakeMessage createHandshakeMessage()
    throws SSLException
  {
    HandshakeMessage.ClientHelloMsg hello = new HandshakeMessage.ClientHelloMsg(this.policy.getSecureRandom(), this.protocolVersion);
    this.clientRandom = hello.clientRandom;
    
    SessionCache clientCache = (SessionCache)this.policy.engineGetClientSessionContext();
    
    this.session = clientCache.getSessionByHost(this.transport.getPeerHostName(), this.transport.getPort());
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
    {
      if (this.session != null)
      {
        System.out.println(decode("") + this.session + (this.session.isResumable() ? "" : decode("")));
      }
      else
      {
        System.out.println(decode(""));
      }
    }
    if (this.session != null)
    {
      CipherSuite suite = this.session.getCipherSuiteInfo();
      ProtocolVersion clientVersion = this.session.getProtocolVersion();
      if (!isAcceptable(suite))
      {
        if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
        {
          System.out.println(decode(""));
        }
        this.session = null;
      }
      if ((this.session != null) && (!this.parameters.supports(clientVersion)))
      {
        if ((this.debugLog != null) && (DebugLogger.isEnabled(decode(""))))
        {
          System.out.println(decode(""));
        }
        this.session = null;
      }
      if (this.session != null)
      {
        if ((this.debugLog != null) && ((DebugLogger.isEnabled(decode(""))) || (DebugLogger.isEnabled(decode("")))))
        {
          System.out.println(decode("") + this.session);
        }
        hello.sessionId = this.session.getSessionId();
        hello.clientVersion = clientVersion;
        setProtocolVersion(clientVersion);
      }
      // With session creation disabled, the hello offers only the cached session's suite; there is
      // no fallback to a full handshake.
      if (!this.enableSessionCreation)
      {
        if (this.session == null) {
          throw new SSLException(decode(""));
        }
        hello.cipherSuites = new CipherSuiteList(suite);
        // Renegotiation sends the previous client verify data; a first handshake sends an empty
        // renegotiation-info extension unless the enabled suite list already holds the signalling
        // suite.
        if (this.renegotiating) {
          hello.extensions.add(new RenegotiationInfo(this.transport.getClientVerifyData()));
        } else if (!hello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
          hello.extensions.add(RenegotiationInfo.EMPTY);
        }
        return hello;
      }
    }
    if (this.session == null)
    {
      if (!this.enableSessionCreation) {
        throw new SSLException(decode(""));
      }
      // With no usable cached session, an invalid id is offered so that the server starts a new
      // session.
      hello.sessionId = SessionImpl.INVALID.getSessionId();
    }
    hello.cipherSuites = this.enabledCipherSuites;
    if (this.renegotiating) {
      hello.extensions.add(new RenegotiationInfo(this.transport.getClientVerifyData()));
    } else if (!hello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_SCSV)) {
      hello.extensions.add(RenegotiationInfo.EMPTY);
    }
    return hello;
  }
  
  /**
   * Every alert the server sends during the handshake is turned into an SSLProtocolException named
   * after the alert description.
   */
  void handleAlert(byte description)
    throws SSLProtocolException
  {
    String name = AlertCodes.alertDescription(description);
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      System.out.println(decode("") + name);
    }
    throw new SSLProtocolException(decode("") + name);
  }
  
  /**
   * Asks the trust manager to accept the chain. The message text of a rejection decides between
   * alerts 45, 44 and 46. Afterwards the leaf digest is recorded or compared, and the chain is
   * stored on the session.
   */
  private void handleServerCertificate(HandshakeMessage.CertificateMsg msg)
    throws IOException
  {
    if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
      msg.dump(System.out);
    }
    X509Certificate[] peerCerts = msg.getCertificates();
    if (peerCerts.length == 0) {
      this.transport.failWithMessage((byte)42, decode(""));
    }
    X509TrustManager manager = this.policy.getTrustManager();
    try
    {
      String kex;
      // An RSA_EXPORT suite with no ServerKeyExchange yet is checked under the plain RSA name.
      // ServerHello clears the flag and the ordering guard keeps ServerKeyExchange after
      // Certificate, so this path always uses the RSA name there.
      if ((this.suiteKind == CipherConstants.KEX_RSA_EXPORT) && (!this.serverKeyExchangeReceived))
      {
        kex = CipherConstants.KEX_RSA.name;
      }
      else {
        kex = this.suiteKind.name;
      }
      manager.checkServerTrusted(peerCerts, kex);
    }
    catch (CertificateException ce)
    {
      String msgText = ce.getMessage();
      if (msgText != null) {
        if ((msgText.indexOf(decode("")) != -1) || (msgText.indexOf(decode("")) != -1)) {
          this.transport.failWithCause((byte)45, ce);
        }
        if (msgText.indexOf(decode("")) != -1) {
          this.transport.failWithCause((byte)44, ce);
        }
      }
      this.transport.failWithCause((byte)46, ce);
    }
    if (this.trackPeerCertificate)
    {
      MessageDigest md = CryptoFactory.getPeerCertDigest();
      byte[] certDigest = null;
      try
      {
        certDigest = md.digest(peerCerts[0].getEncoded());
      }
      catch (CertificateEncodingException cee)
      {
        this.transport.failWithMessage((byte)40, decode(""));
      }
      if (this.renegotiating)
      {
        if ((this.transport.getPeerCertDigest() == null) || (!MessageDigest.isEqual(this.transport.getPeerCertDigest(), certDigest))) {
          this.transport.failWithMessage((byte)40, decode(""));
        }
      }
      else {
        this.transport.setPeerCertDigest(certDigest);
      }
    }
    this.session.setPeerCertificates(peerCerts);
  }
  
  /**
   * A missing extension returns false and an empty one returns true. A non-empty one on a first
   * handshake ends the handshake with alert 40.
   */
  private boolean checkRenegotiationInfo(HandshakeMessage.ServerHelloMsg hello)
    throws IOException
  {
    boolean secure = false;
    RenegotiationInfo renegotiatedConnection = (RenegotiationInfo)hello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
    if (renegotiatedConnection == null) {
      return secure;
    }
    if (renegotiatedConnection.length == 0)
    {
      secure = true;
    }
    else
    {
      if ((this.debugLog != null) && (DebugLogger.isEnabled(decode("")))) {
        System.out.println(decode(""));
      }
      this.transport.failWithMessage((byte)40, decode(""));
    }
    return secure;
  }
  
  /**
   * Drives the delegated flight on each unwrap, by peerStatus. At 14 it waits for every task, then
   * writes Certificate and ClientKeyExchange and moves to 16. At 16 it writes CertificateVerify if
   * a key was chosen and moves to 15. At 15 it sends Finished once the premaster task succeeded
   * and moves to 20. At 19 it waits on DeferredKeyTask.
   */
  ProtoSSLEngineResult.Status unwrapRecord()
    throws IOException
  {
    switch (this.peerStatus)
    {
    case 14: 
      // All four task kinds must report ready through awaitTask before anything is written; until
      // then the engine is told to run tasks.
      if ((awaitTask(CertVerifyTask.class)) && (awaitTask(DhKeyGenTask.class)) && (awaitTask(ClientCertChooserTask.class)) && (awaitTask(PreMasterSecretTask.class)))
      {
        HandshakeMessage.CertificateMsg certMsg = null;
        X509Certificate[] certChain = null;
        if (this.certificateRequest != null)
        {
          ClientCertChooserTask ccTask = (ClientCertChooserTask)this.pendingTasks.get(ClientCertChooserTask.class);
          
          certChain = ccTask.getChosenChain();
          if (certChain != null)
          {
            certMsg = new HandshakeMessage.CertificateMsg(certChain);
            this.session.setLocalCertificates(certChain);
          }
          else if (this.protocolVersion.code >= ProtocolVersion.TLS10.code)
          {
            certMsg = new HandshakeMessage.CertificateMsg(new X509Certificate[0]);
          }
          else
          {
            this.transport.sendWarningAlert((byte)41);
          }
        }
        HandshakeMessage keyExchangeMsg = null;
        if ((this.suiteKind == CipherConstants.KEX_RSA) || (this.suiteKind == CipherConstants.KEX_RSA_EXPORT))
        {
          // For RSA the encrypted key exchange was built by the PreMasterSecretTask constructor,
          // so the message sent matches the secret that task's run() turns into the master secret.
          PreMasterSecretTask psTask = (PreMasterSecretTask)this.pendingTasks.get(PreMasterSecretTask.class);
          
          keyExchangeMsg = psTask.getKeyExchange();
        }
        else if ((this.suiteKind == CipherConstants.KEX_DH_RSA) || (this.suiteKind == CipherConstants.KEX_DH_DSS)) {
          keyExchangeMsg = new DhClientKeyExchange();
        } else if ((this.suiteKind == CipherConstants.KEX_DHE_DSS) || (this.suiteKind == CipherConstants.KEX_DHE_RSA) || (this.suiteKind == CipherConstants.KEX_DH_ANON))
        {
          // dhKeyPair here is the one DhKeyGenTask stored, which is why that task must be ready
          // before this point.
          keyExchangeMsg = new DhClientKeyExchange(this.dhKeyPair.getPublicValue());
        }
        else {
          throw new RuntimeException(decode("") + this.suiteKind);
        }
        if (certMsg != null)
        {
          if (DebugLogger.isEnabled(decode("")))
          {
            DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
            
            certMsg.dump(System.out);
          }
          certMsg.writeTo(this.output);
        }
        if (DebugLogger.isEnabled(decode("")))
        {
          DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
          
          keyExchangeMsg.dump(System.out);
        }
        keyExchangeMsg.writeTo(this.output);
        
        this.output.finish();
        this.output.flush();
        this.peerStatus = 16;
        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
      }
      return ProtoSSLEngineResult.Status.HS_NEED_TASK;
    case 16: 
      // ccTask is null when no certificate was requested, or when creating the chooser failed;
      // both skip CertificateVerify and fall through to sending Finished.
      ClientCertChooserTask ccTask = (ClientCertChooserTask)this.pendingTasks.get(ClientCertChooserTask.class);
      if (ccTask != null)
      {
        PrivateKey clientPrivateKey = ccTask.getChosenKey();
        if (clientPrivateKey != null)
        {
          HandshakeMessage.CertificateVerifyMsg certVerify = null;
          try
          {
            certVerify = new HandshakeMessage.CertificateVerifyMsg(this.protocolVersion, this.handshakeHash, clientPrivateKey, this.session.getMasterSecret(), this.policy.getSecureRandom());
          }
          catch (GeneralSecurityException e)
          {
            if (DebugLogger.isEnabled(decode("")))
            {
              DebugLogger.printWithLabel(DebugLogger.tag, e.toString());
              
              e.printStackTrace();
            }
            this.transport.failHandshake((byte)40, decode(""), e);
          }
          if (DebugLogger.isEnabled(decode("")))
          {
            DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
            certVerify.dump(System.out);
          }
          certVerify.writeTo(this.output);
          this.output.finish();
          this.output.flush();
          this.peerStatus = 15;
          return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
      }
      // Moves to 15 before falling through, so a later call resumes at the Finished step.
      this.peerStatus = 15;
    case 15: 
      PreMasterSecretTask psTask = (PreMasterSecretTask)this.pendingTasks.get(PreMasterSecretTask.class);
      // Task status 0 is still pending, 1 is done and 2 is failed; a failed premaster computation
      // ends the handshake.
      switch (psTask.getStatus()) {
      case 0: 
        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
      case 1: 
        sendFinished();
        this.peerStatus = 20;
        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
      case 2: 
        throw new SSLException(decode(""));
      }
      break;
    // 19 is the resumption state; control goes on to the DeferredKeyTask check below the switch.
    case 19: 
      break;
    case 20: 
      return ProtoSSLEngineResult.Status.OK;
    default: 
      return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
    // A missing task, or one no longer pending, means key derivation is done and the server
    // Finished can be read.
    HandshakeTask dkTask = (HandshakeTask)this.pendingTasks.get(DeferredKeyTask.class);
    if ((dkTask == null) || (dkTask.getStatus() != 0)) {
      return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
  }
  
  /**
   * Incomplete input comes first, then a runnable task, then peerStatus. For example, with
   * peerStatus 16 and no task ready the answer is need-wrap, and with peerStatus 20 it is
   * finished.
   */
  ProtoSSLEngineResult.Status wrapRecord()
  {
    ProtoSSLEngineResult.Status wrapResult = null;
    if (hasIncompleteData()) {
      wrapResult = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    } else if (getRunnableTask() != null) {
      wrapResult = ProtoSSLEngineResult.Status.HS_NEED_TASK;
    } else {
      switch (this.peerStatus)
      {
      case -1: 
        wrapResult = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        break;
      case 14: 
      case 15: 
      case 16: 
        wrapResult = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        break;
      case 20: 
        wrapResult = ProtoSSLEngineResult.Status.HS_FINISHED;
        break;
      default: 
        wrapResult = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      }
    }
    if (DebugLogger.isEnabled(decode("")))
    {
      DebugLogger.printlnWithLabel(DebugLogger.tag, decode("") + wrapResult + decode("") + describeMessage(this.peerStatus));
    }
    return wrapResult;
  }
  
  /**
   * These static accessors let the inner task classes read and replace the handshaker's private
   * key-exchange state.
   */
  static PublicKey getPeerPublicKey(ClientHandshaker handshaker)
  {
    return handshaker.peerPublicKey;
  }
  
  static BigInteger getServerDhPublicValue(ClientHandshaker handshaker)
  {
    return handshaker.serverDhPublicValue;
  }
  
  static DHKeyAgreement getDhKeyPair(ClientHandshaker handshaker)
  {
    return handshaker.dhKeyPair;
  }
  
  static DHKeyAgreement setDhKeyPair(ClientHandshaker handshaker, DHKeyAgreement keyPair)
  {
    handshaker.dhKeyPair = keyPair;
    return keyPair;
  }
  
  static boolean isServerKeyExchangeReceived(ClientHandshaker handshaker)
  {
    return handshaker.serverKeyExchangeReceived;
  }
  
  // Reverses the string obfuscation: XOR with a repeating five-value key.
  private static String decode(String encoded)
  {
    // The key cycles with index modulo 5, so index 7 is XORed with the third value, 64. Because
    // XOR is its own inverse, running the result through again gives back the input.
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int index = 0;
    while (index < length)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 77;
        break;
      case 1: 
        key = 119;
        break;
      case 2: 
        key = 64;
        break;
      case 3: 
        key = 50;
        break;
      default: 
        key = 19;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
  
  /**
   * Checks the server chain with the trust manager off the handshake thread. A null chain is used
   * for anonymous suites, and for those setAuthType supplies the name. A failure is kept as an
   * IOException with status 2.
   */
  class CertVerifyTask
    extends HandshakeTask
    implements Runnable
  {
    private X509Certificate[] serverCertChain;
    private String authType;
    static final String label = "";
    static final String detail = "";
    
    CertVerifyTask(X509Certificate[] chain)
    {
      this.serverCertChain = chain;
    }
    
    void setAuthType(String authType)
    {
      this.authType = authType;
    }
    
    public synchronized void run()
    {
      if (this.status != 0) {
        return;
      }
      X509TrustManager tm = ClientHandshaker.this.policy.getTrustManager();
      
      if (this.authType == null)
      {
        // The name is computed when run() starts, so for RSA_EXPORT it depends on whether
        // ServerKeyExchange had been processed by then.
        if ((ClientHandshaker.this.suiteKind == CipherConstants.KEX_RSA_EXPORT) && (!ClientHandshaker.isServerKeyExchangeReceived(ClientHandshaker.this))) {
          this.authType = CipherConstants.KEX_RSA.name;
        } else {
          this.authType = ClientHandshaker.this.suiteKind.name;
        }
      }
      try
      {
        tm.checkServerTrusted(this.serverCertChain, this.authType);
      }
      catch (CertificateException ce)
      {
        if (DebugLogger.isEnabled(decode("")))
        {
          DebugLogger.printWithLabel(DebugLogger.tag, decode("") + ce.toString());
          
          ce.printStackTrace();
        }
        // Sending the alert can itself throw IOException. That is only logged so the failure can
        // still be recorded on the task below.
        try
        {
          String msg = ce.getMessage();
          if (msg != null) {
            if ((msg.indexOf(decode("")) != -1) || (msg.indexOf(decode("")) != -1)) {
              ClientHandshaker.this.transport.failWithCause((byte)45, ce);
            }
            if (msg.indexOf(decode("")) != -1) {
              ClientHandshaker.this.transport.failWithCause((byte)44, ce);
            }
          }
          ClientHandshaker.this.transport.failWithCause((byte)46, ce);
        }
        catch (IOException ioe)
        {
          if (DebugLogger.isEnabled(decode("")))
          {
            DebugLogger.printWithLabel(DebugLogger.tag, decode("") + ioe.toString());
            
            ioe.printStackTrace();
          }
        }
        this.failure = ((IOException)new IOException(ce.getMessage()).initCause(ce));
        this.status = 2;
      }
      // A failed trust check keeps its failure status.
      if (this.status == 0) {
        this.status = 1;
      }
      if (DebugLogger.isEnabled(decode("")))
      {
        DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
      }
    }
    
    /**
     * Same XOR scheme as the outer decode with its own five key values, applied by index modulo 5.
     */
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      while (index < length)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 79;
          break;
        case 1: 
          key = 27;
          break;
        case 2: 
          key = 111;
          break;
        case 3: 
          key = 16;
          break;
        default: 
          key = 26;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      }
      return new String(chars);
    }
  }
  
  /**
   * Generates the client DH key pair on the server's modulus and generator, and stores it in the
   * handshaker for the key-exchange message and the premaster computation.
   */
  class DhKeyGenTask
    extends HandshakeTask
    implements Runnable
  {
    BigInteger dhModulus;
    BigInteger dhGenerator;
    boolean use512Bit;
    static final String label = "";
    
    DhKeyGenTask(BigInteger dhMod, BigInteger dhGen, boolean is512)
    {
      this.dhModulus = dhMod;
      this.dhGenerator = dhGen;
      this.use512Bit = is512;
    }
    
    public synchronized void run()
    {
      if (this.status != 0) {
        return;
      }
      ClientHandshaker.setDhKeyPair(ClientHandshaker.this, new DHKeyAgreement(this.dhModulus, this.dhGenerator));
      
      // Uses 512 bits when the server message set the 512-bit flag, 1024 bits otherwise, the same
      // rule as initDhKeyPair.
      int keyLen = this.use512Bit ? 512 : 1024;
      ClientHandshaker.getDhKeyPair(ClientHandshaker.this).init(ClientHandshaker.this.policy.getSecureRandom(), keyLen);
      this.status = 1;
      if (DebugLogger.isEnabled(decode("")))
      {
        DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
      }
    }
    
    /**
     * Same XOR scheme as the outer decode with its own five key values, applied by index modulo 5.
     */
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      while (index < length)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 73;
          break;
        case 1: 
          key = 126;
          break;
        case 2: 
          key = 97;
          break;
        case 3: 
          key = 48;
          break;
        default: 
          key = 39;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      }
      return new String(chars);
    }
  }
  
  /**
   * Turns the premaster secret into the master secret. For RSA the key exchange is built eagerly
   * in the constructor on the calling thread, using the final peerPublicKey; for DH it is computed
   * in run() from the stored key pair.
   */
  class PreMasterSecretTask
    extends HandshakeTask
    implements Runnable
  {
    HandshakeMessage keyExchange;
    static final String label = "";
    
    PreMasterSecretTask()
      throws IOException
    {
      // For any DH kind keyExchange stays null; run() uses that null to choose the DH path.
      if ((ClientHandshaker.this.suiteKind == CipherConstants.KEX_RSA) || (ClientHandshaker.this.suiteKind == CipherConstants.KEX_RSA_EXPORT)) {
        this.keyExchange = new RsaClientKeyExchange(ClientHandshaker.this.protocolVersion, ClientHandshaker.this.parameters.maxVersion, ClientHandshaker.this.policy.getSecureRandom(), ClientHandshaker.getPeerPublicKey(ClientHandshaker.this));
      }
    }
    
    HandshakeMessage getKeyExchange()
    {
      return this.keyExchange;
    }
    
    public synchronized void run()
    {
      if (this.status != 0) {
        return;
      }
      byte[] preMasterSecret = null;
      if (this.keyExchange != null)
      {
        preMasterSecret = ((RsaClientKeyExchange)this.keyExchange).preMasterSecret;
      }
      else
      {
        try
        {
          // Needs dhKeyPair and serverDhPublicValue already set, which handleDhServerKeyExchange
          // and DhKeyGenTask provide.
          preMasterSecret = ClientHandshaker.getDhKeyPair(ClientHandshaker.this).computeSecret(ClientHandshaker.getServerDhPublicValue(ClientHandshaker.this), true);
        }
        catch (IOException ioe)
        {
          this.failure = ((IOException)new IOException(ioe.getMessage()).initCause(ioe));
          this.status = 2;
          if (DebugLogger.isEnabled(decode("")))
          {
            DebugLogger.printWithLabel(DebugLogger.tag, decode(""));
          }
        }
      }
      // Success means the master secret was derived and the premaster bytes were zeroed; when
      // computeSecret throws, the status already set to 2 is kept.
      if (preMasterSecret != null)
      {
        ClientHandshaker.this.processMasterSecret(preMasterSecret);
        Arrays.fill(preMasterSecret, (byte)0);
        this.status = 1;
      }
      if (DebugLogger.isEnabled(decode("")))
      {
        DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
      }
    }
    
    /**
     * Same XOR scheme as the outer decode with its own five key values, applied by index modulo 5.
     */
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      while (index < length)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 90;
          break;
        case 1: 
          key = 88;
          break;
        case 2: 
          key = 87;
          break;
        case 3: 
          key = 38;
          break;
        default: 
          key = 50;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      }
      return new String(chars);
    }
  }
  
  /**
   * Asks the key manager for a client alias matching the requested key types and issuers, and
   * keeps that alias's chain and private key.
   */
  class ClientCertChooserTask
    extends HandshakeTask
    implements Runnable
  {
    private X509Certificate[] chosenChain;
    private PrivateKey chosenKey;
    private String[] keyTypes;
    private X500Principal[] issuers;
    static final String label = "";
    
    ClientCertChooserTask(String[] keyTypes, X500Principal[] issuers)
    {
      this.keyTypes = keyTypes;
      this.issuers = issuers;
    }
    
    public synchronized void run()
    {
      if (this.status != 0) {
        return;
      }
      X509KeyManager km = ClientHandshaker.this.policy.getKeyManager();
      
      String alias = km.chooseClientAlias(this.keyTypes, this.issuers, null);
      // No alias still ends with status 1 and null results; unwrapRecord then sends an empty
      // Certificate message or a warning, and skips CertificateVerify.
      if (alias != null)
      {
        this.chosenChain = km.getCertificateChain(alias);
        this.chosenKey = km.getPrivateKey(alias);
        ClientHandshaker.this.session.setAccessed(true);
        if (DebugLogger.isEnabled(decode("")))
        {
          DebugLogger.printlnWithLabel(DebugLogger.tag, decode("") + alias);
          for (int ix = 0; ix < this.chosenChain.length; ix++) {
            DebugLogger.printlnWithLabel(DebugLogger.tag, this.chosenChain[ix].toString());
          }
        }
      }
      this.status = 1;
    }
    
    public PrivateKey getChosenKey()
    {
      return this.chosenKey;
    }
    
    public X509Certificate[] getChosenChain()
    {
      return this.chosenChain;
    }
    
    /**
     * Same XOR scheme as the outer decode with its own five key values, applied by index modulo 5.
     */
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      while (index < length)
      {
        int key;
        switch (index % 5)
        {
        case 0: 
          key = 69;
          break;
        case 1: 
          key = 125;
          break;
        case 2: 
          key = 81;
          break;
        case 3: 
          key = 99;
          break;
        default: 
          key = 69;
        }
        chars[index] = (char)(chars[index] ^ key);
        index++;
      }
      return new String(chars);
    }
  }
}
