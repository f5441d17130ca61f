package general;

import android.util.Base64;

import exceptions.ExceptionManager;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {

    /**
     * AES/CBC/PKCS5Padding with the UTF-8 bytes of iv and key as given (16 bytes each); returns
     * the cipher text as Base64 without line breaks, or "" on failure.
     */
    public static String EncryptData(String data, String iv, String key) {

        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);

        } catch (Exception ex) {

            ExceptionManager.Publish(ex, Security.class.getSimpleName(), "EncryptData");
            return "";

        }
    }
}
