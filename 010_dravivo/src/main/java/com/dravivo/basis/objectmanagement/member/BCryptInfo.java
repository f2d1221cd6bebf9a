/*
 * Wraps a BCrypt password hash stored as "{BCrypt}" followed by the jBCrypt hash string. It is
 * built either from a plain value, which is hashed with a fresh salt, or from a stored hash, and
 * it checks candidate values against that hash.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.model.HashAlgorithmType;

import org.mindrot.jbcrypt.BCrypt;

class BCryptInfo extends HashInfo {
	private BCryptInfo(String hashedValue, String unhashedValue) {
		super(HashAlgorithmType.BCRYPT, hashedValue, unhashedValue);
	}

	/**
	 * Log2 work factor passed to gensalt, so 10 means 2^10 key-expansion rounds for each hash.
	 */
	private static final int BCRYPT_SALT_ROUNDS = 10;

	/**
	 * The offset 8 is the length of "{BCrypt}", the prefix HashInfo looks for before choosing this
	 * class.
	 */
	@Override
	public boolean verify(String value) {
		// strip the "{BCrypt}" prefix before checking
		return BCrypt.checkpw(value, hashedValue.substring(8));
	}

	/**
	 * Used when loading a stored hash, so the plain value is unknown and is left null.
	 */
	public static BCryptInfo createByHashedValue(String hashedValue) {
		return new BCryptInfo(hashedValue, null);
	}

	public static BCryptInfo createByUnhashedValue(String unhashedValue) {
		String hashString = BCrypt.hashpw(unhashedValue, BCrypt.gensalt(BCRYPT_SALT_ROUNDS));
		String hashedString = String.format("{%s}%s", HashAlgorithmType.BCRYPT.stringValue(), hashString);
		return new BCryptInfo(hashedString, unhashedValue);

	}
}
