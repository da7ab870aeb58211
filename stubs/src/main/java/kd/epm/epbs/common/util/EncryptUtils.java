package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's encryption helper: AES/ECB/PKCS5Padding over Base64 text, with the key from the
 * system property "bcm.aes.key" (16 characters; the default is the key the demo data was encrypted with).
 */
public class EncryptUtils {
    public static String aesDecrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = System.getProperty("bcm.aes.key", "bcmDemoAesKey016").getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("aes decrypt failed", e);
        }
    }
}
