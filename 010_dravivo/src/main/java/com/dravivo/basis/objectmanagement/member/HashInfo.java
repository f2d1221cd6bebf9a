/*
 * Value object pairing a hashed string with its algorithm and, when known, the plain value it came
 * from. The static factories choose the subclass: from a stored hash by its brace prefix, or from
 * a plain value by the configuration's default algorithm. Subclasses override verify; this base
 * class is returned for a null or empty stored hash, and its verify always returns false.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.conf.ConfigurationImpl;
import com.dravivo.core.conf.Configuration;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashInfo {
	/**
	 * Null when the instance was built from a stored hash.
	 */
	public final String unhashedValue;
	public final String hashedValue;
	public final HashAlgorithmType hashAlgorithm;

	protected HashInfo(HashAlgorithmType hashAlgorithm, String hashedValue, String unhashedValue) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedValue = hashedValue;
		this.unhashedValue = unhashedValue;
	}

	/**
	 * Null or empty text gives an instance with algorithm NONE. Prefix checks are case-sensitive,
	 * and any other text, including an unknown prefix, goes to NonSaltedHashInfo.
	 */
	public static HashInfo getInstanceByHashedValue(String hashedValue) {
		if(hashedValue == null || hashedValue.isEmpty())
			return new HashInfo(HashAlgorithmType.NONE, hashedValue, null);
		if (hashedValue.startsWith("{BCrypt}")) {
			return BCryptInfo.createByHashedValue(hashedValue);
		}
		if (hashedValue.startsWith("{SSHA256}")) {
			return SSHA256Info.createByHashedValue(hashedValue);
		}
		return NonSaltedHashInfo.createByHashedValue(hashedValue);
	}

	/**
	 * A null plain value is hashed as the empty string. configuration must be a ConfigurationImpl
	 * or the cast throws ClassCastException. Any algorithm other than the five listed cases, such
	 * as NONE, throws DravivoRuntimeException.
	 */
	public static HashInfo getInstanceByUnhashedValue(Configuration configuration, String unhashedValue) {
		if(unhashedValue == null) unhashedValue = "";
		HashAlgorithmType defaultHashAlgorithm = ((ConfigurationImpl) configuration).getDefaultHashAlgorithm();
		switch (defaultHashAlgorithm) {
			case BCRYPT:
				return BCryptInfo.createByUnhashedValue(unhashedValue);
			case SSHA256:
				return SSHA256Info.createByUnhashedValue(unhashedValue);
			case MD5:
			case SHA:
			case SHA256:
				return NonSaltedHashInfo.createByUnhashedValue(unhashedValue, defaultHashAlgorithm);
			default:
				throw new DravivoRuntimeException("Unsupported hash algorithm '" + defaultHashAlgorithm +  "'.");
		}
	}

	public boolean verify(String value) {
		return false;
	}

	/**
	 * An empty salt is skipped, so the digest covers only value; otherwise it covers salt followed
	 * by value. salt must not be null. An unknown algorithm name is rethrown as
	 * DravivoRuntimeException carrying only the message.
	 */
	protected static byte[] createMessageDigest(String algorithm, byte[] salt, byte[] value) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			if (salt.length > 0)
				messageDigest.update(salt);
			return messageDigest.digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new DravivoRuntimeException("Password Hashing error: " + e.getMessage());
		}
	}
}
