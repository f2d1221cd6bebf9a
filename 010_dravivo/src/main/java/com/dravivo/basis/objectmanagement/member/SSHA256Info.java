/*
 * Represents a salted SHA-256 hash, stored as a 9-character prefix followed by the Base64 of the
 * 32-byte digest with the salt appended. New values get 8 random salt bytes from a shared
 * SecureRandom, and the digest covers salt and value together. verify rehashes a candidate with
 * the stored salt and compares the bytes.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.model.HashAlgorithmType;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

class SSHA256Info extends HashInfo {

    public final byte[] hash;
    public final byte[] salt;

    private static final SecureRandom random = new SecureRandom();
    private static final int DEFAULT_SALT_LENGTH = 8;

    private SSHA256Info(String hashedValuePreview, String unhashedValue, byte[] hash, byte[] salt) {
        super(HashAlgorithmType.SSHA256, hashedValuePreview, unhashedValue);
        this.hash = hash;
        this.salt = salt;
    }

    public static SSHA256Info createByHashedValue(String hashedValuePreview) {
        // After stripping the prefix, the first 32 decoded bytes are the digest and the rest is
        // salt. For example, 40 decoded bytes split into a 32-byte digest and an 8-byte salt.
        byte[] tmp = Base64.decodeBase64(hashedValuePreview.substring(9).getBytes());
        byte[] hash = Arrays.copyOf(tmp, 32);
        byte[] salt = Arrays.copyOfRange(tmp, 32, tmp.length);
        return new SSHA256Info(hashedValuePreview, null, hash, salt);
    }

    public static SSHA256Info createByUnhashedValue(String unhashedValue) {
        byte[] salt = generateSalt();
        byte[] hash = createMessageDigest("SHA-256", salt, unhashedValue.getBytes());
        // Puts the digest first and the salt after it, matching the split done in
        // createByHashedValue.
        byte[] output = ArrayUtils.addAll(hash, salt);
        String hashedValuePreview = String.format("{%s}%s", HashAlgorithmType.SSHA256.stringValue(), new String(Base64.encodeBase64(output)));
        return new SSHA256Info(hashedValuePreview, unhashedValue, hash, salt);
    }

    private static byte[] generateSalt() {
        byte[] salt = new byte[DEFAULT_SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    @Override
    public boolean verify(String unhashedValue) {
        // Uses the salt kept from the stored value, so only the same plain value reproduces the
        // digest.
        byte[] input = createMessageDigest("SHA-256", salt, unhashedValue.getBytes());
        return Arrays.equals(hash, input);
    }

}
