/*
 * Produces the MD5 of a string as 32 lowercase hex digits, which is the log-in answer to a server
 * challenge.
 */
package x3.client.smeapi.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SMEUtilSet {
	/**
	 * 문자열의 MD5 값을 소문자 16진수로 리턴한다. (AUTH challenge + password)
	 */
	public static String getHashedString(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// OR-ing with 0x100 always yields three hex digits, so substring(1) keeps two with any
			// leading zero: 0x0a becomes 10a, then 0a.
			buf.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		return buf.toString();
	}
}
