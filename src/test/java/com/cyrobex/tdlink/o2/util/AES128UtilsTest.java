/*
 * Checks AES128Utils' two schemes: doEncrypt and doDecrypt take a raw 16-byte key and pad with
 * zeros to whole blocks, while Encrypt takes a string key and returns PKCS5-padded Base64, giving
 * null instead of throwing on a bad key.
 */
package com.cyrobex.tdlink.o2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web service's bodies are AES-128/ECB with zero padding; the questionnaire link uses PKCS5 and Base64. */
@RunWith(RobolectricTestRunner.class)
public class AES128UtilsTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    @Test
    public void zeroPaddedBodyRoundTripsAndFillsWholeBlocks() {
        // Non-ASCII text checks that multi-byte UTF-8 survives the zero padding and its removal.
        String json = "{\"user_id\":\"u1\",\"note\":\"血氧\"}";
        byte[] cipher = AES128Utils.doEncrypt(KEY, json);
        assertEquals(0, cipher.length % 16);
        assertEquals(json, AES128Utils.doDecrypt(KEY, cipher));
        // Exactly 16 bytes makes one block: zero padding adds nothing, where PKCS5 would add a
        // full second block, giving 32.
        assertEquals(16, AES128Utils.doEncrypt(KEY, "0123456789abcdef").length);
    }

    @Test
    public void keyOfWrongLengthIsRefused() throws Exception {
        byte[] shortKey = "short".getBytes(StandardCharsets.UTF_8);
        assertThrows(RuntimeException.class, () -> AES128Utils.doEncrypt(shortKey, "x"));
        assertThrows(RuntimeException.class, () -> AES128Utils.doDecrypt(shortKey, new byte[16]));
        // Encrypt reports a bad or null key with null, unlike doEncrypt, which throws.
        assertNull(AES128Utils.Encrypt("a@b.c", "short"));
        assertNull(AES128Utils.Encrypt("a@b.c", null));
    }

    @Test
    public void linkEncryptionIsPkcs5InBase64() throws Exception {
        String out = AES128Utils.Encrypt("mail@example.org", "0123456789abcdef");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Decrypting with the JCE's own PKCS5 cipher confirms the format independently of
        // AES128Utils.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        assertArrayEquals("mail@example.org".getBytes(StandardCharsets.UTF_8), c.doFinal(Base64.decode(out, Base64.DEFAULT)));
    }
}
