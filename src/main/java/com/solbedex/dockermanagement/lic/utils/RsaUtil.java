/*
 * Wraps JCA RSA (ECB, PKCS#1 v1.5 padding) for data longer than one block: doFinalByBlock cuts the
 * input into fixed-size pieces, runs each through its own doFinal and concatenates the outputs.
 * Decryption uses whole key-length blocks, while encryption uses key length minus the 11 padding
 * bytes; verifySign checks SHA256withRSA signatures.
 */
package com.solbedex.dockermanagement.lic.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 工具：公钥为 Base64 编码的 X.509 格式；长文本按块加解密，密文整体 Base64
 */
public class RsaUtil {

    private static final String ALGORITHM = "RSA";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * PKCS1 填充占用的字节数
     */
    private static final int PADDING_SIZE = 11;

    public static PublicKey getPublicKey(String publicKey) throws Exception {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // keys split across lines still decode.
        byte[] keyBytes = Base64.getMimeDecoder().decode(publicKey);
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    /**
     * 公钥解密（密文由私钥按块加密），用于长文本
     */
    public static String decryptByPublicKeyToLong(String cipherText, String publicKey) throws Exception {
        PublicKey key = getPublicKey(publicKey);
        byte[] data = Base64.getMimeDecoder().decode(cipherText.trim());
        return new String(doFinalByBlock(Cipher.DECRYPT_MODE, key, data, keyLength(key)), StandardCharsets.UTF_8);
    }

    /**
     * 公钥加密，用于长文本
     */
    public static String encryptByPublicKeyToLong(String text, String publicKey) throws Exception {
        PublicKey key = getPublicKey(publicKey);
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // With a 2048-bit key, each plaintext piece is at most 256 - 11 = 245 bytes, and every
        // piece yields 256 ciphertext bytes.
        return Base64.getEncoder().encodeToString(doFinalByBlock(Cipher.ENCRYPT_MODE, key, data, keyLength(key) - PADDING_SIZE));
    }

    /**
     * 公钥验签，sign 为 Base64
     */
    public static boolean verifySign(String publicKey, String content, String sign) throws Exception {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initVerify(getPublicKey(publicKey));
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (java.security.SignatureException | IllegalArgumentException e) {
            return false;
        }
    }

    private static int keyLength(Key key) {
        // Rounds the modulus bit length up to whole bytes; for example, 2048 bits gives (2048 + 7)
        // / 8 = 256.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doFinalByBlock(int mode, Key key, byte[] data, int blockSize) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last piece may be shorter; for example, 300 bytes with block size 245 are processed
        // as 245 bytes and then 55.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
