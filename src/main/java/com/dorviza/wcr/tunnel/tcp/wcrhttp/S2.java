package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.HashUtil;
import com.dorviza.util.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.logging.Level;
import java.util.logging.Logger;

public class S2 {
	private static final Logger log = LogFactory.getLogger(S2.class);
	/**
	 * Compute HMAC_SHA512(SHA_512(USERNAME,PASSWORDMD5Base64Str),challenge)
	 * @return the computed HMAC_SHA512
	 */
	public static byte[] computeAnswer(String username, String passwordMD5Base64Str, byte[] challenge) {
		try {
			final Key key = HashUtil.hmac512Key( // secret key to use
					HashUtil.sha512( // add secret to the username and 'hash' it with sha512
							username.getBytes("UTF-8"),//
							passwordMD5Base64Str.getBytes("UTF-8")) //
			);
			return HashUtil.hmac512(key, challenge);
		} catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "unexpected", e);
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Compute HMAC_SHA256(SHA_512(USERNAME,PASSWORDMD5Base64Str), challenge + answer)
	 * @return the derived HMAC_SHA256 key
	 */
	public static Key computeKey(String username, String passwordMD5Base64Str,//
			byte[] challenge, byte[] anwser) {
		try {
			final Key key = HashUtil.hmac256Key( // secret key to use
					HashUtil.sha512( // add secret to the username and 'hash' it with sha512
							username.getBytes("UTF-8"),//
							passwordMD5Base64Str.getBytes("UTF-8")) //
			);
			return HashUtil.hmac256Key(HashUtil.hmac256(key, challenge, anwser));
		} catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "unexpected", e);
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Compute base64Str(md5(password))
	 * @param password
	 * @return base64Str(md5(password))
	 */
	public static String passwordMD5Base64Str(String password) {
		try {
			return HashUtil.binToBase64(HashUtil.md5(password.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			log.log(Level.SEVERE, "unexpected", e);
			throw new IllegalStateException(e);
		}
	}
}
