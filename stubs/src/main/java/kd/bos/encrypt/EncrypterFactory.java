// Stand-in for the host platform's API: the AES encrypter. Its key is the host's secret and is not part of the
// project: it is read from the system property kd.bos.encrypt.aeskey (Base64 of a 16, 24 or 32 byte key), and
// without it decrypt fails, as it does with a wrong key. Text is Base64 of a 12-byte IV followed by the
// AES/GCM/NoPadding cipher text.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncrypterFactory {

	private EncrypterFactory() {
	}

	public static Encrypter getAesEncrypter() {
		return new Encrypter();
	}

	public static final class Encrypter {

		private Encrypter() {
		}

		public String decrypt(String text) {
			String key = System.getProperty("kd.bos.encrypt.aeskey");
			if (key == null) {
				throw new IllegalStateException("No AES key configured (kd.bos.encrypt.aeskey)");
			}
			try {
				byte[] data = Base64.getMimeDecoder().decode(text);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, data, 0, 12));
				return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Decryption failed", e);
			}
		}
	}
}
