/*
 * Stand-in for the AESEncrypter of the maker's common library, which cannot be had here. It
 * decrypts Base64 text made by AES-128/ECB/PKCS5Padding under this replacement's own key (see the
 * README for making such a value with openssl).
 */
package com.nokia.nfmt.sna.commonLib;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypter {

	private static final String KEY_HEX = "076a3646a7d5acb1686bbfe93cd268c3";

	public String decrypt(String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY_HEX), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}
}
