/*
 * Generates one 2048-bit RSA key pair when the class loads and checks RsaUtil against the JDK's
 * Cipher and Signature. The first test checks both directions: RsaUtil's public-key encryption is
 * decrypted here with the private key, and a private-key encryption made here is decrypted by
 * RsaUtil with the public key. The second test checks SHA256withRSA signature verification. PAIR
 * and encryptByPrivateKey are package-visible because LicFileTest uses them to build license
 * files.
 */
package com.solbedex.dockermanagement.lic;

import static org.assertj.core.api.Assertions.assertThat;

import com.solbedex.dockermanagement.lic.utils.RsaUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * RsaUtil with a key pair made here alone (never configured into the program). 2048-bit: blocks
 * of 245 bytes in, 256 out.
 */
class RsaUtilTest {

    static final KeyPair PAIR = keyPair();

    /**
     * The public key in its standard X.509 encoding, Base64-encoded, which is the form RsaUtil is
     * given.
     */
    static final String PUBLIC = Base64.getEncoder().encodeToString(PAIR.getPublic().getEncoded());

    /**
     * Each repeat is 19 UTF-8 bytes (three 3-byte characters plus ten ASCII bytes), so the text is
     * 1140 bytes. That is five 245-byte blocks: four full ones and a last one of 160 bytes.
     */
    static final String LONG_TEXT = "许可证 lic-text ".repeat(60);

    /**
     * Checked exceptions are wrapped so the generator can initialise a static final field.
     */
    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Blockwise PKCS#1 RSA over the whole input, Base64 outside (as RsaUtil's files are made). */
    static byte[] blocks(int mode, Key key, byte[] data, int size) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Steps through the input in chunks of the given size; Math.min shortens the last chunk
        // (160 bytes in the example above). Each chunk's output is appended in order.
        for (int i = 0; i < data.length; i += size) {
            out.write(cipher.doFinal(data, i, Math.min(size, data.length - i)));
        }
        return out.toByteArray();
    }

    static String encryptByPrivateKey(String text, Key privateKey) throws Exception {
        // 245 is the largest input PKCS#1 v1.5 padding allows for a 256-byte modulus, since the
        // padding needs 11 bytes.
        return Base64.getEncoder().encodeToString(blocks(Cipher.ENCRYPT_MODE, privateKey, text.getBytes(StandardCharsets.UTF_8), 245));
    }

    @Test
    void roundTripsTextLongerThanOneBlock() throws Exception {
        // Guarantees more than three blocks, so the block joining in RsaUtil is really exercised.
        assertThat(LONG_TEXT.getBytes(StandardCharsets.UTF_8).length).isGreaterThan(3 * 245);

        String cipher = RsaUtil.encryptByPublicKeyToLong(LONG_TEXT, PUBLIC);
        // Decrypted here in 256-byte steps, because each ciphertext block is exactly as long as
        // the modulus.
        byte[] plain = blocks(Cipher.DECRYPT_MODE, PAIR.getPrivate(), Base64.getDecoder().decode(cipher), 256);
        assertThat(new String(plain, StandardCharsets.UTF_8)).isEqualTo(LONG_TEXT);

        assertThat(RsaUtil.decryptByPublicKeyToLong(encryptByPrivateKey(LONG_TEXT, PAIR.getPrivate()), PUBLIC))
                .isEqualTo(LONG_TEXT);
    }

    @Test
    void verifySignAcceptsGoodSignatureOnly() throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(PAIR.getPrivate());
        signer.update(LONG_TEXT.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());

        assertThat(RsaUtil.verifySign(PUBLIC, LONG_TEXT, sign)).isTrue();
        // Appending a single character to the text must make the same signature fail.
        assertThat(RsaUtil.verifySign(PUBLIC, LONG_TEXT + ".", sign)).isFalse();
    }
}
