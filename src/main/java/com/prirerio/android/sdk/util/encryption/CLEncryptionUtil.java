/*
 * Static RSA and AES-CBC helpers that turn text into Base64 ciphertext and back. RSA key pairs are
 * generated at 2048 bits, written out as an XML string of Base64 modulus and exponent, and rebuilt
 * from such XML. PKCS#1 RSA is used only for short values. AES-CBC with PKCS5 padding and a fixed
 * 16-byte IV handles message text. doAESEncryptPOST joins the two: a fresh random AES key is
 * wrapped with a given RSA public key, and the pieces are joined with '|'. CLMathUtil does the hex
 * conversions, and the only shared state is the constant IV hex string.
 */
package com.prirerio.android.sdk.util.encryption;

import android.text.TextUtils;
import android.util.Base64;

import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.util.CLLoggingHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CLEncryptionUtil {

    /**
     * Generate new RSA pair key.
     *
     * @return Object {@link KeyPair}
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair genNewRSAKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // With a 2048-bit modulus, PKCS#1 v1.5 padding lets one RSA block carry at most 256 - 11 =
        // 245 bytes, so decryptRSA and encryptRSA handle only short inputs such as a key.
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    /**
     * Decrypt data with RSA key.
     *
     * @param encrypted {@link String}
     * @param keyJCE    Object {@link CLKeyJCE}. A key information to decrypt
     * @return Decrypted string. Empty if decryption fails.
     */
    public static String decryptRSA(String encrypted, CLKeyJCE keyJCE) {
        // This decode runs outside the try, so Base64 input that cannot be decoded throws to the
        // caller instead of giving an empty result.
        byte[] enc = android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP);

        byte[] bytes = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // TextUtils.isEmpty is true for both null and "". Without an aggregator id, the
            // private half of the stored pair is used. Otherwise the separately loaded client
            // private key is used.
            if (TextUtils.isEmpty(keyJCE.getAggregatorId()))
                cipher.init(Cipher.DECRYPT_MODE, keyJCE.getKeyPair().getPrivate());
            else
                cipher.init(Cipher.DECRYPT_MODE, keyJCE.getClientPrivateKey());

            bytes = cipher.doFinal(enc);
        } catch (Exception e) {
            // On any cipher failure, bytes keeps its zero-length value, so the method returns "".
            e.printStackTrace();
        }

        // The String is built with the platform default charset, so the sender must encode the
        // plaintext in a matching charset.
        return new String(bytes);
    }

    /**
     * Encrypt data with RSA key.
     *
     * @param data      Byte map of string data.
     * @param publicKey {@link PublicKey}
     * @return {@link String}. Empty if encryption fails.
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    private static String encryptRSA(byte[] data, PublicKey publicKey)
            throws UnsupportedEncodingException, NoSuchPaddingException,
            NoSuchAlgorithmException {

        byte[] cipherData = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The input must fit one RSA block (245 bytes for a 2048-bit key). If it does not,
            // doFinal throws, cipherData stays empty, and the method returns "".
            cipherData = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(cipherData, Base64.NO_WRAP);
    }

    /**
     * Convert the <var>publicKey</var> to string.
     *
     * @param publicKey {@link RSAPublicKey}
     * @return {@link String}
     */
    public static String toPkXML(RSAPublicKey publicKey) {
        String xml = "<RSAPublicKey>";

        // BigInteger.toByteArray is two's complement. A 2048-bit modulus with its top bit set
        // gives 257 bytes, with a leading zero byte. The loaders accept this because they build
        // with signum 1.
        String modBase64 = Base64.encodeToString(publicKey.getModulus().toByteArray(), Base64.NO_WRAP);
        xml += "<Modulus>" + modBase64 + "</Modulus>";

        // For the common exponent 65537, the bytes are 01 00 01 and the text is "AQAB".
        String expoBase64 = Base64.encodeToString(publicKey.getPublicExponent().toByteArray(), Base64.NO_WRAP);

        xml += "<Exponent>" + expoBase64 + "</Exponent>";

        xml += "</RSAPublicKey>";
        return xml;
    }

    /**
     * Convert the string to {@link RSAPublicKey}.
     *
     * @param pkRSAXML {@link String}
     * @return {@link RSAPublicKey}
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws UnsupportedEncodingException
     */
    public static RSAPublicKey loadXMLToRSAPublic(String pkRSAXML)
            throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {

        // The text between the last opening tag and the first closing tag is taken, so the XML
        // must hold exactly one Modulus element. If the closing tag is missing, indexOf gives -1
        // and substring throws.
        String modBase64 = pkRSAXML.substring(pkRSAXML.lastIndexOf("<Modulus>") + "<Modulus>".length(),
                pkRSAXML.indexOf("</Modulus>"));
        CLLoggingHelper.verbose("modulusBase64", modBase64);
        byte[] mod = Base64.decode(modBase64, Base64.NO_WRAP);

        String expoBase64 = pkRSAXML.substring(pkRSAXML.lastIndexOf("<Exponent>") + "<Exponent>".length(),
                pkRSAXML.indexOf("</Exponent>"));
        CLLoggingHelper.verbose("exponentBase64", expoBase64);
        byte[] exp = Base64.decode(expoBase64, Base64.NO_WRAP);

        // Signum 1 reads the bytes as unsigned, so a high first byte cannot make the modulus
        // negative, and a leading zero byte is ignored.
        BigInteger modulus = new BigInteger(1, mod);
        BigInteger publicExponent = new BigInteger(1, exp);

        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);

        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) fact.generatePublic(rsaPublicKeySpec);

        return publicKey;
    }

    /**
     * Convert string to {@link RSAPrivateKey}.
     *
     * @param pkRSAXML {@link String}
     * @return {@link RSAPrivateKey}
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static RSAPrivateKey loadXMLToRSAPrivateKey(String pkRSAXML) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] mod = android.util.Base64.decode(pkRSAXML.substring(pkRSAXML.lastIndexOf("<Modulus>") +
                        "<Modulus>".length(),
                pkRSAXML.indexOf("</Modulus>")), android.util.Base64.NO_WRAP);
        // The D element holds the private exponent. Only the modulus and D are read, so the key is
        // built without the CRT values.
        byte[] exp = android.util.Base64.decode(pkRSAXML.substring(pkRSAXML.lastIndexOf("<D>") +
                        "<D>".length(),
                pkRSAXML.indexOf("</D>")), android.util.Base64.NO_WRAP);

        BigInteger modulus = new BigInteger(1, mod);
        BigInteger publicExponent = new BigInteger(1, exp);

        // The second argument, read from D, is the private exponent of the key spec.
        RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, publicExponent);

        KeyFactory fact = KeyFactory.getInstance("RSA");

        return (RSAPrivateKey) fact.generatePrivate(rsaPrivateKeySpec);
    }
    // AES CBC mode  ---------------

    /**
     * parameter of the initialization vector
     */
    private static final String AES_ENCODED_IV_HEX = CLMathUtil.byteArrayToString("cashlezzzpayment".getBytes(), true);

    /**
     * The key is a hex string, spaces ignored. For example, 64 hex characters give 32 bytes and
     * AES-256, while 32 characters give 16 bytes and AES-128. Other byte counts make cipher.init
     * throw InvalidKeyException.
     */
    public static String doAESEncrypt(String plainText, String key) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        final byte[] encryptionKeyBytes = CLMathUtil.StringToByteArray(key);

        // The hex constant is decoded back to the same 16 bytes it was built from, which is the
        // block size AES-CBC needs for its IV.
        final byte[] ivBytes = CLMathUtil.StringToByteArray(AES_ENCODED_IV_HEX);

        final byte[] plaintextBytes = plainText.getBytes("UTF-8");

        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKeyBytes, "AES");

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Because the IV is fixed, the same key and plaintext always give the same ciphertext.
        final byte[] cipherTextBytes = cipher.doFinal(plaintextBytes);

      /*
       * Return the encoded cipher text.
       */
        return Base64.encodeToString(cipherTextBytes, Base64.NO_WRAP);
    }

    /**
     * Unlike doAESEncrypt, the key comes first and is Base64, not hex. The IV is built from the
     * same 16 ASCII bytes, so only text made with that IV and key decrypts.
     */
    public static String doAESDecrypt(String key, String encodedCipherTextString)
            throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

      /*
       * Decode the base 64 encoded string.
       */
        final byte[] encryptionKeyBytes = Base64.decode(key, Base64.NO_WRAP);

      /*
       * Convert the specified encoded initialization vector into a byte
       * array.
       */
        final byte[] ivBytes = Base64.decode(Base64
                        .encodeToString("cashlezzzpayment".getBytes(), Base64.NO_WRAP),
                Base64.NO_WRAP);

      /*
       * Convert the specified encoded cipher text into a byte array.
       */
        final byte[] encryptedText = Base64.decode(encodedCipherTextString, Base64.NO_WRAP);

      /*
       * Build the key and initialization vector parameter objects.
       */
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKeyBytes, "AES");

      /*
       * Initialize the AES cipher.
       */
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A wrong key or altered ciphertext usually fails the PKCS5 padding check here and throws
        // BadPaddingException to the caller.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

      /*
       * Decrypt the text.
       */
        final byte[] plaintextBytes = cipher.doFinal(encryptedText);

      /*
       * Convert the plaintext from decrypted bytes into text.
       */
        return new String(plaintextBytes);
    }

    /**
     * Builds a self-contained message: the AES key travels RSA-encrypted beside the ciphertext,
     * and the receiver's private key recovers it.
     */
    public static String doAESEncryptPOST(String plainText, RSAPublicKey key, String version)
            throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        // 32 random bytes give an AES-256 key.
        final byte[] encryptionKeyBytes = getRandomByteArray(32);

        String keyHex = CLMathUtil.byteArrayToString(encryptionKeyBytes, true);

        // Hex-decoding and then Base64 encoding and decoding returns the same 32 bytes, so
        // secretKeySpec holds exactly the random key.
        final byte[] enEncryptionKeyBytes = Base64.decode(
                android.util.Base64.encodeToString(
                        CLMathUtil.StringToByteArray(keyHex),
                        android.util.Base64.NO_WRAP),
                Base64.NO_WRAP);

        String keyEnc = null;
        try {
            // The RSA payload is the 64-character uppercase hex text of the key, not the raw 32
            // bytes, so the receiver must decrypt and then hex-decode it. keyEnc stays null only
            // if getBytes throws.
            keyEnc = encryptRSA(keyHex.getBytes("UTF-8"), key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This is the same fixed 16-byte IV as in the other AES methods, so the receiver needs no
        // IV in the message.
        final byte[] ivBytes = Base64.decode(
                Base64.encodeToString("cashlezzzpayment".getBytes(), Base64.NO_WRAP), Base64.NO_WRAP);

      /*
       * Convert the specified string to a byte array.
       */
        final byte[] plaintextBytes = plainText.getBytes("UTF-8");

      /*
       * Build the key and initialization vector parameter objects.
       */
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(enEncryptionKeyBytes, "AES");

      /*
       * Initialize the AES cipher.
       */
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

      /*
       * Encrypt the plaintext and convert it to a base 64 encoded string.
       */
        final byte[] cipherTextBytes = cipher.doFinal(plaintextBytes);

        final String encodedCipherTextString = Base64.encodeToString(
                cipherTextBytes, Base64.NO_WRAP);

      /*
       * Compose the post.
       */
        String strpost;
        // With version "2" the result is "|2|<rsaKey>|<aesText>". Without one it is
        // "<rsaKey>|<aesText>". Standard Base64 has no '|', so the fields split cleanly.
        if (!TextUtils.isEmpty(version)) {
            strpost = "|" + version + "|" + keyEnc + "|" + encodedCipherTextString;
        } else {
            strpost = keyEnc + "|" + encodedCipherTextString;
        }

      /*
       * Return the encoded cipher text.
       */
        return strpost;
    }

    private static byte[] getRandomByteArray(int n) {
        byte[] b = new byte[n];
        // A new SecureRandom is created per call, and its output seeds each message's key.
        new SecureRandom().nextBytes(b);
        return b;
    }

}
