package kr.co.zenvenix.vguard2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codecs of the update protocol and of the configuration file.
 */
class CfgCodec {

	/**
	 * Blowfish key of the configuration body.
	 */
	static final byte[] cfgKey = "VGuard2.0-CfgKey".getBytes();

	/**
	 * Text codec of request values: Base64 of the UTF-8 bytes on one line. null gives "".
	 */
	public static String encode(String data) {
		if (data == null) {
			return "";
		}
		try {
			return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * @return the decoded text, or "" when data is not encoded text
	 */
	public static String decode(String data) {
		if (data == null) {
			return "";
		}
		try {
			return new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Joins the characters given, pair by pair, into a file name.
	 */
	public static String buildName(byte[][] codes) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			for (int j = 0; j < codes[i].length; j++) {
				name.append((char) codes[i][j]);
			}
		}
		return name.toString();
	}

	/**
	 * @param data Base64 of the Blowfish-encrypted configuration body
	 * @return the plain body, or "" when it cannot be decrypted
	 */
	public static String decryptBlowfish(String data) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cfgKey, "Blowfish"));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
