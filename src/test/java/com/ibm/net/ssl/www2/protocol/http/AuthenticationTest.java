/*
 * Checks HeaderParser on a Digest challenge, and checks that NtlmAuthentication reports NTLM
 * disabled. Keys match regardless of case, and quoted and bare values both come back without
 * quotes. A bare word such as the scheme name, or a key that is not there, gives null.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthenticationTest {

    @Test
    public void headerParserReadsADigestChallenge() {
        HeaderParser p = new HeaderParser(
                "Digest realm=\"test@host.com\", QOP=\"auth,auth-int\", nonce=dcd98b, opaque=\"a\\\"b\"");
        assertEquals("test@host.com", p.findValue("REALM"));
        assertEquals("auth,auth-int", p.findValue("qop"));
        assertEquals("dcd98b", p.findValue("nonce"));
        // The Java literal holds a\"b, a quoted value with an escaped quote, which must come back
        // as a"b.
        assertEquals("a\"b", p.findValue("opaque"));
        assertNull(p.findValue("Digest"));
        assertNull(p.findValue("stale"));
    }

    @Test
    public void ntlmIsNotEnabledWhileItsPropertyNamesAreBlank() {
        assertFalse(NtlmAuthentication.isNtlmEnabled());
    }
}
