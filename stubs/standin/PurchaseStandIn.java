// Stand-in for the publisher's purchase services (the store key handed out with the startup settings, and
// purchase verification); not the real service. Verification always refuses.
package standin;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgpurchase.bfgCrypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PurchaseStandIn {

    /**
     * The public key that the billing stand-in signs purchases with, encrypted for the device (Base64), or null
     * when the request does not say for which app and device.
     */
    public static String encryptedStoreKey(String bundleId, String bfgudid) {
        if (bundleId == null || bfgudid == null) {
            return null;
        }
        String password = new String(new bfgCrypto().genPublicKey(bundleId.toLowerCase(Locale.ROOT).getBytes(),
                bfgudid.getBytes(), bfgConsts.CONST_BYTE_KEY));
        return Base64.getEncoder().encodeToString(encrypt(InAppBillingServiceStandIn.publicKeyBase64().getBytes(), password));
    }

    /**
     * Answers a verification request: always a refusal, {"receipts": data encrypted under key two of the
     * device the query names}; a request that names no app or device gets a refusal without receipts.
     */
    public static String verificationAnswer(String method, String path, String query, String body) {
        Map<String, String> params = PublisherServices.queryParams(query);
        String bundleId = params.get("bundle_id");
        String bfgudid = params.get("bfgudid");
        if (bundleId == null || bfgudid == null) {
            return "{\"error\":\"refused\"}";
        }
        // key two, as bfgVerification.setup makes it
        String keyTwo = new String(new bfgCrypto().genPublicKey(bundleId.toLowerCase(Locale.ROOT).getBytes(),
                (bfgudid + ":2").getBytes(), bfgConsts.CONST_BYTE_KEY));
        byte[] refusal = ("{\"verified\":false,\"path\":\"" + path + "\"}").getBytes();
        return "{\"receipts\":\"" + Base64.getEncoder().encodeToString(encrypt(refusal, keyTwo)) + "\"}";
    }

    // the format bfgCrypto.decryptData reads: salt, iv, AES-GCM under a PBKDF2 key
    static byte[] encrypt(byte[] plain, String password) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[salt.length + iv.length + sealed.length];
            System.arraycopy(salt, 0, out, 0, salt.length);
            System.arraycopy(iv, 0, out, salt.length, iv.length);
            System.arraycopy(sealed, 0, out, salt.length + iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
