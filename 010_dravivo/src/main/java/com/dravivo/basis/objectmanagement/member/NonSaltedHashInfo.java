/*
 * Represents an unsalted MD5, SHA-1 or SHA-256 hash. It is built either from a stored string,
 * which is an optional "{TYPE}" prefix followed by the Base64 digest, or from a plain value, and
 * it checks candidate values against the stored digest. Both the plain-value path and verify call
 * the inherited createMessageDigest with an empty salt. That way the kept digest and a freshly
 * computed one are directly comparable.
 */
package com.dravivo.basis.objectmanagement.member;

import com.google.common.collect.ImmutableMap;
import com.dravivo.model.HashAlgorithmType;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

class NonSaltedHashInfo extends HashInfo {

    /**
     * Maps each supported type to the JCA MessageDigest name; ImmutableMap.get returns null for
     * any other type.
     */
    private static Map<HashAlgorithmType, String> typeToMD = ImmutableMap.of(
            HashAlgorithmType.MD5, "MD5",
            HashAlgorithmType.SHA, "SHA-1",
            HashAlgorithmType.SHA256, "SHA-256");
    
	/**
	 * Raw digest bytes, either decoded from Base64 or freshly computed; verify compares against
	 * these.
	 */
	public final byte[] hash;

	private NonSaltedHashInfo(HashAlgorithmType information, String hashedValuePreview, String unhashedValue, byte[] hash) {
		super(information, hashedValuePreview, unhashedValue);
		this.hash = hash;
	}

	public static NonSaltedHashInfo createByHashedValue(String hashedValuePreview) {
		// "{SHA256}" never matches the "{SHA}" test because its fifth character is '2', not '}'.
		// Each substring call strips exactly its own prefix (5 or 8 characters).
		if (hashedValuePreview.startsWith("{MD5}")) {
			byte[] hashTmp = Base64.decodeBase64(hashedValuePreview.substring(5).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValuePreview, null, hashTmp);
	   } else if (hashedValuePreview.startsWith("{SHA}")) {
			byte[] hashTmp = Base64.decodeBase64(hashedValuePreview.substring(5).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValuePreview, null, hashTmp);
	   } else if (hashedValuePreview.startsWith("{SHA256}")) {
            byte[] hashTmp = Base64.decodeBase64(hashedValuePreview.substring(8).getBytes());
            return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValuePreview, null, hashTmp);
       }
		
		// no algorithm prefix found: guess the algorithm from the length of the decoded hash value
		byte[] hash = Base64.decodeBase64(hashedValuePreview.getBytes());
		// Only digest sizes 16, 20 and 32 are recognised. For example, a 24-character Base64
		// string ending in "==" decodes to 16 bytes and is taken as MD5; any other length throws.
		if (hash.length == 16)
			// guess MD5
			return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValuePreview, null, hash);
		else if(hash.length == 20)
			// guess SHA
			return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValuePreview, null, hash);
		else if(hash.length == 32)
            // guess SHA256
            return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValuePreview, null, hash);
		else
			throw new IllegalArgumentException("Hash Algorithm could not be determined from hashed value.");
	}

	public static NonSaltedHashInfo createByUnhashedValue(String unhashedValue, HashAlgorithmType algorithm) {
	    // Hashes the value alone through an empty salt array, then builds the preview from the
	    // type's string value in braces plus the Base64 digest.
	    byte[] hash = createMessageDigest(typeToMD.get(algorithm), new byte[0], unhashedValue.getBytes());
		String hashedValuePreview = String.format("{%s}%s", algorithm.stringValue(), new String(Base64.encodeBase64(hash)));
		return new NonSaltedHashInfo(algorithm, hashedValuePreview, unhashedValue, hash);
	}
		
	@Override
	public boolean verify(String unhashedValue) {
	    // Recomputes with the same algorithm and empty salt; Arrays.equals is true only for equal
	    // length and identical bytes.
	    byte[] input = createMessageDigest(typeToMD.get(hashAlgorithm), new byte[0], unhashedValue.getBytes());
		return Arrays.equals(hash, input);
	}

}
