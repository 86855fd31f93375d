/*
 * Holds one shared instance with one SecureRandom. encryptParams seals the "dataset" field of an
 * outgoing request and decrypt opens a reply, each deriving its AES key afresh from a key text
 * through key().
 */
package http;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the comm protocol's payloads. A request's "dataset" is sent encrypted under the
 * request's "project_id"; encrypted reply rows ("enrows") come encrypted under "table@database".
 * Both use AES-256-CBC with PKCS#5 padding, the key being SHA-256 of the key text, and travel as
 * Base64 of a random 16-byte IV followed by the cipher text.
 */
public class HttpClient {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static HttpClient instance;
    private final SecureRandom random = new SecureRandom();

    /**
     * Lazily created; synchronized so that concurrent first calls still get one instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /** A copy of the request fields with "dataset" encrypted; the other fields stay as they are. */
    public Map<String, String> encryptParams(Map<String, String> params) {
        // A copy, so the caller's map keeps the plain dataset.
        Map<String, String> result = new HashMap<>(params);
        String dataset = params.get("dataset");
        if (dataset != null) {
            try {
                // A fresh random IV per message, so the same dataset encrypts differently each
                // time.
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(CIPHER);
                // A missing project_id is not an error: key() hashes the text "null" instead.
                cipher.init(Cipher.ENCRYPT_MODE, key(params.get("project_id")), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(dataset.getBytes(StandardCharsets.UTF_8));
                byte[] message = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, message, 0, iv.length);
                System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
                // A 20-byte dataset pads to 32 bytes, and with the 16-byte IV that gives 48 bytes
                // and 64 Base64 characters; NO_WRAP keeps the result on one line.
                result.put("dataset", Base64.encodeToString(message, Base64.NO_WRAP));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** The plain text of an encrypted reply, or null when it does not decrypt under keyText. */
    public String decrypt(String encrypted, String keyText) {
        try {
            // DEFAULT decoding accepts line breaks; malformed Base64 throws
            // IllegalArgumentException, caught below.
            byte[] message = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // A message shorter than 16 bytes makes IvParameterSpec throw
            // IllegalArgumentException, which also gives null.
            cipher.init(Cipher.DECRYPT_MODE, key(keyText), new IvParameterSpec(message, 0, 16));
            return new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec key(String keyText) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the key text's length.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(keyText).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
