package selveria.c3d.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values, such as the stored user name and password, AES-encrypted in the given
 * SharedPreferences under a key made from the secret. With encryptKeys the preference names are
 * replaced by their HMAC too, so neither the names nor the values can be read from the file.
 */
public class CSecureApplicationPreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final SecretKeySpec secretKey;

	public CSecureApplicationPreferences(Context context, SharedPreferences preferences, String secureKey, boolean encryptKeys) {
		this.preferences = preferences;
		this.encryptKeys = encryptKeys;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
			secretKey = new SecretKeySpec(hash, 0, 16, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			removeValue(key);
			return;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] stored = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			preferences.edit().putString(toKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns "" when the key is absent or its value can't be decrypted with this secret.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		if (stored == null)
			return "";
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public void removeValue(String key) {
		preferences.edit().remove(toKey(key)).commit();
	}

	private String toKey(String key) {
		if (!encryptKeys)
			return key;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(secretKey);
			return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
