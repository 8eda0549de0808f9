package com.telvator.bfglib.bfgpurchase;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The purchase protocol's cryptography. Encrypted data is salt (16 bytes), iv (12 bytes), then AES-GCM
 * ciphertext with its tag, under a key derived from a password with PBKDF2; the tag makes a wrong
 * password fail. The device keys are HMAC-SHA256 digests in lower case hex.
 */
public class bfgCrypto
{
    static final int SALT_LENGTH = 16;
    static final int IV_LENGTH = 12;
    static final int TAG_BITS = 128;
    static final int ITERATIONS = 10000;

    /**
     * Decrypts data encrypted under the password.
     *
     * @return the plain data, or null when the password is wrong or the data is damaged.
     */
    public static byte[] decryptData(byte[] data, char[] password)
    {
        if (data == null || password == null || data.length < SALT_LENGTH + IV_LENGTH + TAG_BITS / 8)
        {
            return null;
        }

        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, Arrays.copyOfRange(data, 0, SALT_LENGTH)),
                    new GCMParameterSpec(TAG_BITS, data, SALT_LENGTH, IV_LENGTH));
            return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
    }

    static SecretKeySpec deriveKey(char[] password, byte[] salt) throws GeneralSecurityException
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * The password that the store's public key is encrypted under for this app and device.
     */
    public byte[] genPublicKey(byte[] appId, byte[] udid, byte[] constKey)
    {
        return hmacHex(constKey, 0, appId, udid);
    }

    /** The "vmode" setting value that selects verification mode 1 for this app. */
    public byte[] genVmodeOne(byte[] appId, byte[] key, byte[] salt)
    {
        return hmacHex(key, 1, appId, salt);
    }

    /** The "vmode" setting value that selects verification mode 2 for this app. */
    public byte[] genVmodeTwo(byte[] appId, byte[] key, byte[] salt)
    {
        return hmacHex(key, 2, appId, salt);
    }

    /** The "vmode" setting value that selects verification mode 3 for this app. */
    public byte[] genVmodeThree(byte[] appId, byte[] key, byte[] salt)
    {
        return hmacHex(key, 3, appId, salt);
    }

    // HMAC-SHA256 under key over the purpose byte and each part (length-prefixed), as hex
    private static byte[] hmacHex(byte[] key, int purpose, byte[] first, byte[] second)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update((byte)purpose);
            mac.update(ByteBuffer.allocate(4).putInt(first.length).array());
            mac.update(first);
            mac.update(ByteBuffer.allocate(4).putInt(second.length).array());
            byte[] digest = mac.doFinal(second);

            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().getBytes();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
