// Stand-in for the crypt implementation of the login servlet (CATLoginCryptImpl): AES-GCM with a key
// fixed in this class, so that a caller using this same class reads and makes the servlet's tokens.
// The text is Base64 of a random IV followed by the cipher text. Not for production use.
package com.lanvebex.catjsystem.catjsysso;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt implements CryptInterface
{
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "SSO stand-in key, 32 bytes long!".getBytes(StandardCharsets.US_ASCII), "AES");

    private static final SecureRandom RANDOM = new SecureRandom();

    public String crypt(String text)
    {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] crypted = cipher(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8), 0);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + crypted.length).put(iv).put(crypted).array());
    }

    /** Throws IllegalArgumentException for a text this class did not crypt. */
    public String uncrypt(String text)
    {
        byte[] data = Base64.getDecoder().decode(text);
        return new String(cipher(Cipher.DECRYPT_MODE, data, data, 12), StandardCharsets.UTF_8);
    }

    /** Runs the cipher over data from offset on, with the IV in the first 12 bytes of iv. */
    private static byte[] cipher(int mode, byte[] iv, byte[] data, int offset)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, KEY, new GCMParameterSpec(128, iv, 0, 12));
            return cipher.doFinal(data, offset, data.length - offset);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("AESCrypt: " + e.getMessage(), e);
        }
    }
}
