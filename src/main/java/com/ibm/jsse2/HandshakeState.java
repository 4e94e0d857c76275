/*
 * Holds the state and steps shared by both ends of an SSL/TLS handshake, and leaves message
 * creation, message handling, alerts and record wrap/unwrap to subclasses. Incoming records pass
 * through processInput, which splits them into handshake messages and hands each one to
 * handleMessage; a message cut off at the end of a record waits in a held buffer until more bytes
 * arrive. Outgoing messages go through sendHandshake or sendFinished into the shared
 * HandshakeOutput. Once a premaster secret is known, processMasterSecret derives the master secret
 * and a key block, using either the SSLv3 MD5/SHA construction or the TLS PRF. The resulting MAC
 * secrets, keys and IVs are read by the create*Cipher and create*Mac methods, which clear them, so
 * key derivation must run first. Delegated work is tracked in pendingTasks, and three process-wide
 * settings are read from system properties when the class loads.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The client flag decides which half of the derived key material feeds the read direction and
 * which feeds the write direction.
 */
abstract class HandshakeState implements CipherConstants {
   /**
    * Starts at the parameters' maximum version and is replaced through setProtocolVersion; a value
    * below TLS 1.0 also selects the SSLv3 key derivation paths.
    */
   ProtocolVersion protocolVersion;
   ProtocolList parameters;
   final boolean client;
   EngineCallbacks transport;
   HandshakeHash handshakeHash;
   HandshakeInput input;
   HandshakeOutput output;
   /**
    * Holds -1 until sendHandshake writes the first message, and then that message's type code. Any
    * value of 0 or more counts as started, and 20 is the value isHandshakeDone accepts as
    * finished.
    */
   int handshakeStatus;
   /**
    * Peer-side counterpart of handshakeStatus, starting at -1; isHandshakeDone reads it only when
    * delegateTasks is set.
    */
   int peerStatus = -1;
   SSLContextImpl policy;
   HandshakeRandom clientRandom;
   HandshakeRandom serverRandom;
   SessionImpl session;
   boolean delegateTasks;
   /**
    * Maps task keys to HandshakeTask objects in insertion order. getRunnableTask returns the
    * oldest task not yet run, and awaitTask looks tasks up by key.
    */
   LinkedHashMap pendingTasks = new LinkedHashMap();
   /**
    * Both digests are reused by every master-secret and key-block computation.
    * MessageDigest.digest() resets a digest after producing its result, so each round starts
    * empty, but interleaved use of one instance would mix inputs.
    */
   private MessageDigest md5Digest;
   private MessageDigest sha1Digest;
   CipherSuiteList enabledCipherSuites;
   CipherSuite cipherSuite;
   CipherSuite.KeyExchange suiteKind;
   boolean resumingSession;
   boolean enableSessionCreation;
   /**
    * Set when the last record ended partway through a handshake message; its bytes then wait in
    * held.
    */
   boolean incomplete;
   /**
    * Collects record data across calls so that a handshake message split over records can be
    * parsed as a whole.
    */
   private final RecordInputStream held = new RecordInputStream();
   /**
    * Key material cut from the key block by deriveKeyBlock. Each create*Cipher or create*Mac call
    * passes the matching piece to the new object and sets the field to null.
    */
   private byte[] clientWriteKey;
   private byte[] serverWriteKey;
   private byte[] clientIv;
   private byte[] serverIv;
   private byte[] clientMacSecret;
   private byte[] serverMacSecret;
   /**
    * Debug output further down is printed only when this logger exists and the relevant category
    * is enabled.
    */
   static final DebugLogger debugLog = DebugLogger.getInstance(decode(""));
   /**
    * Set once by the static initializer to one of the four RENEGOTIATION_MODE values; it is 0 when
    * the property matches none of the recognised values.
    */
   static int renegotiationMode;
   static final int RENEGOTIATION_MODE_0 = 0;
   static final int RENEGOTIATION_MODE_1 = 1;
   static final int RENEGOTIATION_MODE_2 = 2;
   static final int RENEGOTIATION_MODE_3 = 3;
   /**
    * Set once by the static initializer to one of the four LEGACY_SERVER_MODE values, with 0 as
    * the fallback.
    */
   static int legacyServerMode;
   static final int LEGACY_SERVER_MODE_0 = 0;
   static final int LEGACY_SERVER_MODE_1 = 1;
   static final int LEGACY_SERVER_MODE_2 = 2;
   static final int LEGACY_SERVER_MODE_3 = 3;
   /**
    * True only when the third property matches its one enabling value.
    */
   static boolean trackPeerCertificate;

   static {
      // Reads three system properties, each with a default, inside a privileged action so the
      // lookups run with this code's own permissions.
      String[] props = (String[])AccessController.doPrivileged(new PrivilegedAction() {
         public Object run() {
            String[] values = new String[3];
            values[0] = System.getProperties().getProperty(decode(""), decode(""));
            values[1] = System.getProperties().getProperty(decode(""), decode(""));
            values[2] = System.getProperties().getProperty(decode(""), decode(""));
            return values;
         }

         // Decodes an obfuscated string literal.
         private static String decode(String encoded) {
            // Works on a copy of the characters. Each character is XORed with one of five
            // constants chosen by its index modulo 5, and the decode methods in this file each use
            // their own five constants, so a literal prepared for one cannot be passed to another.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if(length == 1) {
               pending = 0;
            } else {
               pending = 1;
            }
            // The pending flag alternates between a bounds check and one transform step, so each
            // index from 0 to length-1 is transformed exactly once. An empty array returns at
            // once, and a one-character array skips the first check.
            while(true) {
               if(pending != 0) {
                  if(index >= length) {
                     return new String(chars);
                  }
                  pending = 0;
                  continue;
               }
               char[] target = chars;
               int position = index;
               while(true) {
                  char current = target[position];
                  int key;
                  switch(index % 5) {
                  case 0:
                     key = 41;
                     break;
                  case 1:
                     key = 65;
                     break;
                  case 2:
                     key = 56;
                     break;
                  case 3:
                     key = 126;
                     break;
                  default:
                     key = 33;
                     break;
                  }
                  target[position] = (char)(current ^ key);
                  index++;
                  if(length != 0) {
                     pending = 1;
                     break;
                  }
                  target = chars;
                  position = length;
               }
            }
         }
      });
      // Case-insensitive matches select renegotiation modes 1, 2, 0 and 3 in the order tested;
      // each match prints a debug line naming the chosen mode.
      if(props[0].equalsIgnoreCase(decode(""))) {
         renegotiationMode = 1;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[0].equalsIgnoreCase(decode(""))) {
         renegotiationMode = 2;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[0].equalsIgnoreCase(decode(""))) {
         renegotiationMode = 0;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[0].equalsIgnoreCase(decode(""))) {
         renegotiationMode = 3;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else {
         // Any unmatched value falls back to mode 0, and the debug line appends the value actually
         // read.
         renegotiationMode = 0;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode("") + props[0]);
         }
      }

      // Same pattern as above: the four recognised values select legacy server modes 0 to 3 in
      // order, and anything else falls back to 0.
      if(props[1].equalsIgnoreCase(decode(""))) {
         legacyServerMode = 0;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[1].equalsIgnoreCase(decode(""))) {
         legacyServerMode = 1;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[1].equalsIgnoreCase(decode(""))) {
         legacyServerMode = 2;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else if(props[1].equalsIgnoreCase(decode(""))) {
         legacyServerMode = 3;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else {
         legacyServerMode = 0;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode("") + props[1]);
         }
      }

      // Tracking is enabled only on a case-insensitive match; every other value disables it.
      if(props[2].equalsIgnoreCase(decode(""))) {
         trackPeerCertificate = true;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      } else {
         trackPeerCertificate = false;
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }
      }

   }

   /**
    * Every instance starts with session creation allowed, the null suite, fresh digests and a new
    * handshake hash, and is not yet started.
    */
   HandshakeState(EngineCallbacks transport, SSLContextImpl policy, ProtocolList params, boolean certVerify, boolean isClient) {
      this.policy = policy;
      this.transport = transport;
      this.client = isClient;
      this.enableSessionCreation = true;
      // Gives cipherSuite and suiteKind non-null values before any suite is negotiated.
      this.setCipherSuite(CipherSuite.NULL_NULL_NULL);
      this.md5Digest = CryptoFactory.getMd5Digest();
      this.sha1Digest = CryptoFactory.getSha1Digest();
      // The hash must exist before initParams, which passes it to the new input and output, and
      // before the application input buffer is linked to it.
      this.handshakeHash = new HandshakeHash(certVerify);
      this.initParams(params);
      transport.getAppInputStream().plainBuffer.setHandshakeHash(this.handshakeHash);
      // With -1, isHandshakeStarted is false and the first sendHandshake call will send.
      this.handshakeStatus = -1;
   }

   /**
    * Keeps the transport and the outgoing record layer on the same version as the handshake. It
    * relies on output already existing, which the constructor's call to initParams ensures.
    */
   void setProtocolVersion(ProtocolVersion pv) {
      this.protocolVersion = pv;
      this.transport.setProtocolVersion(pv);
      this.output.record.setVersion(pv);
   }

   /**
    * Replaces input and output with new objects bound to the current handshake hash. The handshake
    * version restarts at maxVersion, while defaultVersion goes to the output and to the inbound
    * application buffer.
    */
   void initParams(ProtocolList params) {
      this.parameters = params;
      this.protocolVersion = params.maxVersion;
      ProtocolVersion pv_rec = params.defaultVersion;
      this.output = new HandshakeOutput(this.protocolVersion, pv_rec, this.handshakeHash, this.transport);
      this.input = new HandshakeInput(this.handshakeHash);
      this.transport.getAppInputStream().plainBuffer.setVersion(pv_rec);
   }

   void setCipherSuite(CipherSuite cs) {
      this.cipherSuite = cs;
      this.suiteKind = cs.keyExchange;
   }

   /**
    * enabledCipherSuites is not set by the constructor, so it must be assigned before this is
    * called.
    */
   boolean isAcceptable(CipherSuite cs) {
      return this.enabledCipherSuites.contains(cs) && cs.isUsable();
   }

   boolean supportsVersion(CipherSuite cs, ProtocolVersion pv) {
      return this.isAcceptable(cs) && cs.isSupportedBy(pv);
   }

   void setEnableSessionCreation(boolean on) {
      this.enableSessionCreation = on;
   }

   /**
    * A client reads what the server writes, so the client side builds its decrypting cipher from
    * the server key and IV, and the server side uses the client's. The consumed fields are cleared
    * afterwards.
    */
   CipherMode createReadCipher() throws NoSuchAlgorithmException {
      CipherSuite.BulkCipher param = this.cipherSuite.bulkCipher;
      CipherMode c;
      if(this.client) {
         c = param.createCipher(this.protocolVersion, this.serverWriteKey, this.serverIv, false);
         this.serverWriteKey = null;
         this.serverIv = null;
      } else {
         c = param.createCipher(this.protocolVersion, this.clientWriteKey, this.clientIv, false);
         this.clientWriteKey = null;
         this.clientIv = null;
      }

      return c;
   }

   /**
    * Mirror of createReadCipher: each side encrypts with its own write key and IV, which are then
    * cleared.
    */
   CipherMode createWriteCipher() throws NoSuchAlgorithmException {
      CipherSuite.BulkCipher param = this.cipherSuite.bulkCipher;
      CipherMode c;
      if(this.client) {
         c = param.createCipher(this.protocolVersion, this.clientWriteKey, this.clientIv, true);
         this.clientWriteKey = null;
         this.clientIv = null;
      } else {
         c = param.createCipher(this.protocolVersion, this.serverWriteKey, this.serverIv, true);
         this.serverWriteKey = null;
         this.serverIv = null;
      }

      return c;
   }

   /**
    * Same direction rule as the ciphers: the client verifies with the server MAC secret, the
    * server with the client's.
    */
   SslMac createReadMac() throws NoSuchAlgorithmException {
      CipherSuite.MacAlgorithm alg = this.cipherSuite.macAlgorithm;
      SslMac m;
      if(this.client) {
         m = alg.createMac(this.protocolVersion, this.serverMacSecret);
         this.serverMacSecret = null;
      } else {
         m = alg.createMac(this.protocolVersion, this.clientMacSecret);
         this.clientMacSecret = null;
      }

      return m;
   }

   SslMac createWriteMac() throws NoSuchAlgorithmException {
      CipherSuite.MacAlgorithm alg = this.cipherSuite.macAlgorithm;
      SslMac m;
      if(this.client) {
         m = alg.createMac(this.protocolVersion, this.clientMacSecret);
         this.clientMacSecret = null;
      } else {
         m = alg.createMac(this.protocolVersion, this.serverMacSecret);
         this.serverMacSecret = null;
      }

      return m;
   }

   /**
    * Without delegated tasks, reaching 20 locally is enough; with them, the peer status must also
    * be 20.
    */
   boolean isHandshakeDone() {
      return !this.delegateTasks?this.handshakeStatus == 20:this.handshakeStatus == 20 && this.peerStatus == 20;
   }

   SessionImpl getSession() {
      return this.session;
   }

   /**
    * Buffers the record if earlier data is still pending, then parses as many complete
    * 4-byte-header messages as are available and passes each to handleMessage.
    */
   void processInput(RecordInputStream rec) throws IOException {
      if(this.incomplete) {
         this.held.append(rec);
         rec = this.held;
      }

      this.incomplete = false;
      // Reset first, so the flag is true again only if this pass also ends on a partial message.
      this.input.setInput(rec);

      while(this.input.available() > 0) {
         // The mark lets reset return to the start of the header when the body turns out to be
         // short.
         this.input.mark(4);
         byte type = (byte)this.input.getInt8();
         int length = this.input.getInt24();
         // For example, if 6 bytes remain after a header announcing 20, the header is pushed back,
         // the flag is set and the rest waits for the next record.
         if(this.input.available() < length) {
            this.input.reset();
            this.incomplete = true;
            // When the current input already is held, its bytes are in place and appending would
            // duplicate them.
            if(rec != this.held) {
               this.held.append(rec);
            }

            return;
         }

         // Type 0 is handled with its header still unread, and the header and body are then
         // skipped explicitly. Other types are parsed from the body, and finishMessage ends the
         // message after the handler.
         if(type == 0) {
            this.input.reset();
            this.handleMessage(type, length);
            this.input.discard(4 + length);
         } else {
            this.input.mark(length);
            this.handleMessage(type, length);
            this.input.finishMessage();
         }
      }

   }

   boolean isHandshakeStarted() {
      return this.handshakeStatus >= 0;
   }

   /**
    * Does nothing once the handshake has started. Otherwise it builds the subclass's opening
    * message, writes and flushes it, and records that message's type as the status.
    */
   void sendHandshake() throws IOException {
      if(this.handshakeStatus < 0) {
         HandshakeMessage msg = this.createHandshakeMessage();
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            msg.dump(System.out);
         }

         msg.writeTo(this.output);
         this.output.flush();
         this.handshakeStatus = msg.getType();
      }

   }

   abstract HandshakeMessage createHandshakeMessage() throws SSLException;

   abstract void handleMessage(byte type, int length) throws IOException;

   abstract void handleAlert(byte description) throws SSLProtocolException, IOException;

   /**
    * Earlier handshake output is flushed before the lock is taken, so those messages leave under
    * the old write state.
    */
   void sendFinished(HandshakeMessage.FinishedMsg fin) throws IOException {
      this.output.flush();
      synchronized(this.transport.getWriteLock()) {
         // Record content type 20 is ChangeCipherSpec, whose body is the single byte 1.
         RecordOutput recOut = new RecordOutput((byte)20);
         recOut.setVersion(this.protocolVersion);
         recOut.write(1);
         this.transport.writeRecord(recOut);
         // The write cipher is switched only after the ChangeCipherSpec record is written, so
         // Finished goes out under the new keys. Holding the write lock keeps other records from
         // slipping in between.
         this.transport.activateWriteCipher();
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            fin.dump(System.out);
         }

         fin.writeTo(this.output);
         this.output.flush();
      }
   }

   /**
    * The master secret is stored in the session before the key block is derived from it.
    */
   void processMasterSecret(byte[] pre) {
      byte[] master = this.computeMasterSecret(pre);
      this.session.setMasterSecret(master);
      this.deriveKeyBlock(master);
   }

   /**
    * Returns a new 48-byte master secret and prints the premaster secret when debugging is on.
    */
   private byte[] computeMasterSecret(byte[] pre) {
      byte[] master = new byte[48];
      if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
         try {
            HexDumpEncoder enc = new HexDumpEncoder();
            System.out.println(decode(""));
            System.out.println(decode(""));
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            enc.encodeBuffer(pre, e);
            System.out.println(e.toString(decode("")));
         } catch (IOException ignored) {
         }
      }

      // Versions below TLS 1.0 use the SSLv3 construction, unless the suite's name equals one of
      // two fixed names, in which case the PRF path is used.
      if(this.protocolVersion.code < ProtocolVersion.TLS10.code && !this.cipherSuite.toString().equals(decode("")) && !this.cipherSuite.toString().equals(decode(""))) {
         // SSLv3 master secret: MD5(pre + SHA('A', 'BB', 'CCC' + pre + randoms))
         for(int round = 0; round < 3; ++round) {
            // Round 0 hashes 'A' once, round 1 hashes 'B' twice and round 2 hashes 'C' three
            // times. Each round's 16-byte MD5 output fills bytes 0-15, 16-31 and 32-47 of the
            // result.
            byte letter = (byte)(65 + round);

            for(int i = 0; i <= round; ++i) {
               this.sha1Digest.update(letter);
            }

            this.sha1Digest.update(pre);
            this.sha1Digest.update(this.clientRandom.bytes);
            this.sha1Digest.update(this.serverRandom.bytes);
            this.md5Digest.update(pre);
            this.md5Digest.update(this.sha1Digest.digest());
            System.arraycopy(this.md5Digest.digest(), 0, master, 16 * round, 16);
         }
      } else {
         // The PRF branch uses the client random before the server random.
         this.computePrf(pre, TlsPrf.LABEL_MASTER_SECRET, master);
      }

      return master;
   }

   private void computePrf(byte[] secret, byte[] salt, byte[] output) {
      TlsPrf.tlsPrf(this.md5Digest, this.sha1Digest, secret, salt, this.clientRandom.bytes, this.serverRandom.bytes, output);
   }

   /**
    * The same PRF, but with the server random first, as key expansion requires.
    */
   private void computePrfSwapped(byte[] secret, byte[] salt, byte[] output) {
      TlsPrf.tlsPrf(this.md5Digest, this.sha1Digest, secret, salt, this.serverRandom.bytes, this.clientRandom.bytes, output);
   }

   /**
    * Fills the six key-material fields from the master secret, widens export keys when the suite
    * is exportable, and dumps everything when debugging is on.
    */
   void deriveKeyBlock(byte[] master) {
      int macLen = this.cipherSuite.macAlgorithm.macLength;
      boolean exportable = this.cipherSuite.exportable;
      CipherSuite.BulkCipher alg = this.cipherSuite.bulkCipher;
      int keyLen = alg.keySize;
      int ivLen = alg.ivSize;
      // For example, a 20-byte MAC with a 16-byte key and 16-byte IV needs (20+16+16)*2 = 104
      // bytes. An exportable suite leaves the IVs out of the block.
      int i = (macLen + keyLen + (exportable?0:ivLen)) * 2;
      byte[] keyBlock = new byte[i];
      if(this.protocolVersion.code < ProtocolVersion.TLS10.code && !this.cipherSuite.toString().equals(decode("")) && !this.cipherSuite.toString().equals(decode(""))) {
         int round = 0;

         // Each round adds 16 bytes. For 104 bytes the rounds use A through G, with remaining at
         // 104, 88, ..., 8, and the last round copies only 8 bytes.
         for(int remaining = i; remaining > 0; remaining -= 16) {
            byte letter = (byte)(65 + round);

            for(int j = 0; j <= round; ++j) {
               this.sha1Digest.update(letter);
            }

            this.sha1Digest.update(master);
            this.sha1Digest.update(this.serverRandom.bytes);
            this.sha1Digest.update(this.clientRandom.bytes);
            this.md5Digest.update(master);
            this.md5Digest.update(this.sha1Digest.digest());
            System.arraycopy(this.md5Digest.digest(), 0, keyBlock, round * 16, Math.min(remaining, 16));
            ++round;
         }
      } else {
         this.computePrfSwapped(master, TlsPrf.LABEL_KEY_EXPANSION, keyBlock);
      }

      // Block layout: client MAC, server MAC, client key, server key, then client IV and server
      // IV. With 20/16/16 these sit at offsets 0, 20, 40, 56, 72 and 88.
      this.clientMacSecret = new byte[macLen];
      this.serverMacSecret = new byte[macLen];
      System.arraycopy(keyBlock, 0, this.clientMacSecret, 0, macLen);
      System.arraycopy(keyBlock, macLen, this.serverMacSecret, 0, macLen);
      this.clientWriteKey = new byte[keyLen];
      this.serverWriteKey = new byte[keyLen];
      System.arraycopy(keyBlock, 2 * macLen, this.clientWriteKey, 0, keyLen);
      System.arraycopy(keyBlock, 2 * macLen + keyLen, this.serverWriteKey, 0, keyLen);
      // Exportable suites get IV arrays here too, but they stay unfilled until the export step
      // below.
      if(ivLen != 0) {
         this.clientIv = new byte[ivLen];
         this.serverIv = new byte[ivLen];
         if(!exportable) {
            System.arraycopy(keyBlock, 2 * (macLen + keyLen), this.clientIv, 0, ivLen);
            System.arraycopy(keyBlock, 2 * (macLen + keyLen) + ivLen, this.serverIv, 0, ivLen);
         }
      } else {
         this.clientIv = null;
         this.serverIv = null;
      }

      if(exportable) {
         // Export keys are widened from keySize to expandedKeySize.
         int exportKeyLen = alg.expandedKeySize;
         if(this.protocolVersion.code < ProtocolVersion.TLS10.code && !this.cipherSuite.toString().equals(decode("")) && !this.cipherSuite.toString().equals(decode(""))) {
            // SSLv3 export keys are MD5 over the short key plus both randoms, client first for the
            // client key and server first for the server key.
            this.md5Digest.update(this.clientWriteKey);
            this.md5Digest.update(this.clientRandom.bytes);
            this.md5Digest.update(this.serverRandom.bytes);
            this.clientWriteKey = new byte[exportKeyLen];
            // The copy is taken from a 16-byte MD5 digest, so expandedKeySize and ivLen must not
            // exceed 16 on this path.
            System.arraycopy(this.md5Digest.digest(), 0, this.clientWriteKey, 0, exportKeyLen);
            this.md5Digest.update(this.serverWriteKey);
            this.md5Digest.update(this.serverRandom.bytes);
            this.md5Digest.update(this.clientRandom.bytes);
            this.serverWriteKey = new byte[exportKeyLen];
            System.arraycopy(this.md5Digest.digest(), 0, this.serverWriteKey, 0, exportKeyLen);
            if(ivLen != 0) {
               // Export IVs in SSLv3 come only from the randoms: MD5(client+server) for the client
               // and MD5(server+client) for the server.
               this.md5Digest.update(this.clientRandom.bytes);
               this.md5Digest.update(this.serverRandom.bytes);
               System.arraycopy(this.md5Digest.digest(), 0, this.clientIv, 0, ivLen);
               this.md5Digest.update(this.serverRandom.bytes);
               this.md5Digest.update(this.clientRandom.bytes);
               System.arraycopy(this.md5Digest.digest(), 0, this.serverIv, 0, ivLen);
            }
         } else {
            // For TLS, each short key becomes the secret of a PRF call under its own label, with
            // the client random first.
            byte[] altKey = new byte[exportKeyLen];
            this.computePrf(this.clientWriteKey, TlsPrf.LABEL_CLIENT_WRITE_KEY, altKey);
            this.clientWriteKey = altKey;
            byte[] altServerKey = new byte[exportKeyLen];
            this.computePrf(this.serverWriteKey, TlsPrf.LABEL_SERVER_WRITE_KEY, altServerKey);
            this.serverWriteKey = altServerKey;
            if(ivLen != 0) {
               // One PRF call with no secret yields 2*ivLen bytes; the first half becomes the
               // client IV and the second half the server IV.
               byte[] altIv = new byte[2 * ivLen];
               this.computePrf(null, TlsPrf.LABEL_IV_BLOCK, altIv);
               System.arraycopy(altIv, 0, this.clientIv, 0, ivLen);
               System.arraycopy(altIv, ivLen, this.serverIv, 0, ivLen);
            }
         }
      }

      if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
         // Holding the System.out lock keeps this multi-line dump from interleaving with other
         // output.
         synchronized(System.out) {
            try {
               HexDumpEncoder enc = new HexDumpEncoder();
               ByteArrayOutputStream e = new ByteArrayOutputStream();
               System.out.println(decode(""));
               System.out.println(decode(""));
               enc.encodeBuffer(this.clientRandom.bytes, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(this.serverRandom.bytes, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(master, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(this.clientMacSecret, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(this.serverMacSecret, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(this.clientWriteKey, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               System.out.println(decode(""));
               enc.encodeBuffer(this.serverWriteKey, e);
               System.out.println(e.toString(decode("")));
               e.reset();
               if(this.clientIv != null) {
                  System.out.println(decode(""));
                  enc.encodeBuffer(this.clientIv, e);
                  System.out.println(e.toString(decode("")));
                  e.reset();
                  System.out.println(decode(""));
                  enc.encodeBuffer(this.serverIv, e);
                  System.out.println(e.toString(decode("")));
                  e.reset();
               } else {
                  System.out.println(decode(""));
               }
            } catch (IOException ignored) {
            }

         }
      }

   }

   /**
    * Always throws, so it never returns normally; the cause is attached so the original failure
    * stays in the trace.
    */
   static void throwSSLException(String msg, Throwable cause) throws SSLException {
      SSLException ssle = new SSLException(msg);
      ssle.initCause(cause);
      throw ssle;
   }

   /**
    * Returns the first pending task in insertion order whose status is 0, meaning not yet run, or
    * null when there is none.
    */
   Runnable getRunnableTask() {
      if(!this.pendingTasks.isEmpty()) {
         for(HandshakeTask t : (Collection<HandshakeTask>)this.pendingTasks.values()) {
            if(t.getStatus() == 0) {
               return (Runnable)t;
            }
         }
      }

      return null;
   }

   abstract ProtoSSLEngineResult.Status unwrapRecord() throws IOException;

   abstract ProtoSSLEngineResult.Status wrapRecord() throws IOException;

   boolean hasIncompleteData() {
      return this.incomplete;
   }

   /**
    * Returns false while the task is still at status 0 and true when it is done (status 1),
    * unknown or in any other state. Status 2 rethrows the task's exception, or an IOException
    * built from the key when none was stored.
    */
   boolean awaitTask(Object key) throws IOException {
      HandshakeTask task = (HandshakeTask)this.pendingTasks.get(key);
      if(task != null) {
         switch(task.getStatus()) {
         case 0:
            return false;
         case 1:
            return true;
         case 2:
            IOException ioe = task.getException();
            if(ioe == null) {
               ioe = new IOException(key + decode(""));
            }

            throw ioe;
         default:
            break;
         }
      }

      return true;
   }

   /**
    * Gives text for the status codes that handshakeStatus may hold, including -1; any other code
    * yields an empty string.
    */
   String describeMessage(int msgId) {
      String msg = "";
      switch(msgId) {
      case -1:
         msg = decode("");
         break;
      case 2:
         msg = decode("");
         break;
      case 3:
         msg = decode("");
         break;
      case 11:
         msg = decode("");
         break;
      case 12:
         msg = decode("");
         break;
      case 14:
         msg = decode("");
         break;
      case 15:
         msg = decode("");
         break;
      case 16:
         msg = decode("");
         break;
      case 18:
         msg = decode("");
         break;
      case 19:
         msg = decode("");
         break;
      case 20:
         msg = decode("");
         break;
      default:
         break;
      }

      return msg;
   }

   /**
    * Checks the peer's renegotiation_info extension against the verify data stored on the
    * transport, and fails the connection with alert 40 when it is missing, has the wrong length or
    * does not match.
    */
   void verifyRenegotiationInfo(HandshakeMessage hmsg) throws IOException {
      RenegotiationInfo od;
      if(hmsg instanceof HandshakeMessage.ClientHelloMsg) {
         // Any message that is not a ClientHello is treated as a ServerHello.
         od = (RenegotiationInfo)((HandshakeMessage.ClientHelloMsg)hmsg).extensions.get(ExtensionType.RENEGOTIATION_INFO);
      } else {
         od = (RenegotiationInfo)((HandshakeMessage.ServerHelloMsg)hmsg).extensions.get(ExtensionType.RENEGOTIATION_INFO);
      }

      if(od == null) {
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode(""));
         }

         this.transport.failWithMessage((byte)40, decode(""));
      }

      // A ClientHello carries only the client's verify data: 36 bytes under SSLv3 and 12
      // otherwise. A ServerHello carries client and server data together, so it must be 72 or 24
      // bytes.
      int vDataLength = od.length;
      boolean lengthOk = true;
      if(hmsg instanceof HandshakeMessage.ClientHelloMsg) {
         if(this.protocolVersion.code == ProtocolVersion.SSL3.code) {
            if(vDataLength != 36) {
               lengthOk = false;
            }
         } else if(vDataLength != 12) {
            lengthOk = false;
         }
      } else if(this.protocolVersion.code == ProtocolVersion.SSL3.code) {
         if(vDataLength != 72) {
            lengthOk = false;
         }
      } else if(vDataLength != 24) {
         lengthOk = false;
      }

      if(!lengthOk) {
         if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
            System.out.println(decode("") + vDataLength + decode("") + this.protocolVersion.name);
         }

         this.transport.failWithMessage((byte)40, decode("") + vDataLength + decode("") + this.protocolVersion.name);
      }

      byte[] clientVD;
      if(hmsg instanceof HandshakeMessage.ClientHelloMsg) {
         // For a ClientHello, the whole payload is compared with the client verify data.
         clientVD = new byte[vDataLength];
         System.arraycopy(od.data, 0, clientVD, 0, vDataLength);
         if(!Arrays.equals(this.transport.getClientVerifyData(), clientVD)) {
            if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
               System.out.println(decode(""));
            }

            this.transport.failWithMessage((byte)40, decode(""));
         }
      } else {
         // The ServerHello payload is split in half. For 24 bytes, bytes 0-11 are compared with
         // the client data and bytes 12-23 with the server data.
         clientVD = new byte[vDataLength / 2];
         byte[] serverVD = new byte[vDataLength / 2];
         System.arraycopy(od.data, 0, clientVD, 0, vDataLength / 2);
         System.arraycopy(od.data, vDataLength / 2, serverVD, 0, vDataLength / 2);
         byte[] expectedClientVD = this.transport.getClientVerifyData();
         byte[] expectedServerVD = this.transport.getServerVerifyData();
         if(!Arrays.equals(expectedClientVD, clientVD)) {
            if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
               System.out.println(decode(""));
            }

            this.transport.failWithMessage((byte)40, decode(""));
         }

         if(!Arrays.equals(expectedServerVD, serverVD)) {
            if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
               System.out.println(decode(""));
            }

            this.transport.failWithMessage((byte)40, decode(""));
         }
      }

      if(debugLog != null && DebugLogger.isEnabled(decode(""))) {
         System.out.println(decode(""));
      }

   }

   // Decodes an obfuscated string literal.
   private static String decode(String encoded) {
      // Same per-index XOR scheme as the decode in the privileged action, with a different set of
      // five constants.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      int pending;
      if(length == 1) {
         pending = 0;
      } else {
         pending = 1;
      }
      while(true) {
         if(pending != 0) {
            if(index >= length) {
               return new String(chars);
            }
            pending = 0;
            continue;
         }
         char[] target = chars;
         int position = index;
         while(true) {
            char current = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 64;
               break;
            case 1:
               key = 34;
               break;
            case 2:
               key = 12;
               break;
            case 3:
               key = 55;
               break;
            default:
               key = 44;
               break;
            }
            target[position] = (char)(current ^ key);
            index++;
            if(length != 0) {
               pending = 1;
               break;
            }
            target = chars;
            position = length;
         }
      }
   }

   /**
    * Runs key-block derivation on the enclosing instance, either as delegated work or on the
    * calling thread.
    */
   class DeferredKeyTask extends HandshakeTask implements Runnable {
      private byte[] data;
      static final String TAG = "";

      DeferredKeyTask(byte[] data) {
         this.data = data;
      }

      /**
       * Only the first run while the status is 0 derives keys and sets the status to 1; later
       * calls do nothing.
       */
      public void run() {
         if(this.status == 0) {
            HandshakeState.this.deriveKeyBlock(this.data);
            this.status = 1;
            if(DebugLogger.isEnabled(decode(""))) {
               DebugLogger.printlnWithLabel(DebugLogger.tag, decode(""));
            }
         }

      }

      // Decodes an obfuscated string literal.
      private static String decode(String encoded) {
         // Same per-index XOR scheme as the outer decode, with its own five constants.
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int index = 0;
         int pending;
         if(length == 1) {
            pending = 0;
         } else {
            pending = 1;
         }
         while(true) {
            if(pending != 0) {
               if(index >= length) {
                  return new String(chars);
               }
               pending = 0;
               continue;
            }
            char[] target = chars;
            int position = index;
            while(true) {
               char current = target[position];
               int key;
               switch(index % 5) {
               case 0:
                  key = 121;
                  break;
               case 1:
                  key = 74;
                  break;
               case 2:
                  key = 79;
                  break;
               case 3:
                  key = 19;
                  break;
               default:
                  key = 62;
                  break;
               }
               target[position] = (char)(current ^ key);
               index++;
               if(length != 0) {
                  pending = 1;
                  break;
               }
               target = chars;
               position = length;
            }
         }
      }
   }
}
