/*
 * Password-style string member that keeps only a hashed form as its value. Each assignment is
 * checked by PasswordStrengthVerifier, hashed with the configured default algorithm through
 * HashInfo, and only the hash reaches the superclass. The HashInfo of the latest assignment is
 * kept so that verifyValue can check candidates and getUnhashedValue can return the plain text
 * when it is known. isEmpty records whether the last plain value passed to setValue was blank.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.basis.session.SystemSession;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import org.apache.commons.lang3.StringUtils;

public class DravivoHashStringImpl extends DravivoObjectMemberImpl<String> implements DravivoHashString {

	/**
	 * Null until a value, initial value or hash is set, and again after setValueToNull.
	 */
	private HashInfo hashInfo;
	/**
	 * Starts true; setInitialValue, setInitialHash and setHashUnsafe do not update it.
	 */
	private boolean isEmpty = true;


    public DravivoHashStringImpl(String attrName) {
        super(attrName);
    }

	public DravivoHashStringImpl(String attrName, final boolean virtualAttribute, final String initialValue) {
		super(attrName, virtualAttribute, initialValue);
	}

    public DravivoHashStringImpl(IMetaPrimitive primitive) {
        super(primitive);
    }

    /**
     * Strength is checked inside a temporary system session that the try block closes. hashInfo is
     * replaced only after both the check and storing the hash as the initial value succeed.
     */
    @Override
    public synchronized void setInitialValue(String value) {
		try (SystemSession tmpSession = new SystemSession(getComponent())) {
			new PasswordStrengthVerifier(this.getComponent().i18nModule(), this.getComponent().projectStore())
					.verify(getMxObject(), getName(), value, tmpSession.createContext());
			HashInfo hashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().configuration(), value);
			super.setInitialValue(hashInfo.hashedValue);
			this.hashInfo = hashInfo;
		}
	}

	@Override
    public synchronized void setValue(IContext context, String newValue) {
		setValue(context, newValue, true);
	}

	/**
	 * Write access and strength are checked before anything changes. hashInfo is replaced first
	 * and restored from old if the superclass rejects the hash. isEmpty is then recomputed from
	 * the restored plain value, so a failed call leaves both matching the previous state.
	 */
	@Override
    public synchronized void setValue(IContext context, String newValue, boolean isDirty) {
		checkWriteAccess(context);
		new PasswordStrengthVerifier(this.getComponent().i18nModule(), this.getComponent().projectStore())
				.verify(getMxObject(), getName(), newValue, context);

		HashInfo old = this.hashInfo;
		hashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().core().getConfiguration(), newValue);
		try {
			this.isEmpty = StringUtils.isBlank(newValue);
			super.setValue(context, hashInfo.hashedValue, isDirty);
		} catch (RuntimeException e) {
			hashInfo = old;
			this.isEmpty = hashInfo == null || StringUtils.isBlank(hashInfo.unhashedValue);
			throw e;
		}
    }

	/**
	 * Loads an already-hashed value: the algorithm is chosen from its prefix and the plain value
	 * stays unknown, so getUnhashedValue returns null afterwards.
	 */
	public synchronized void setInitialHash(String hashedValue) {
		HashInfo hashInfo = HashInfo.getInstanceByHashedValue(hashedValue);
		super.setInitialValue(hashInfo.hashedValue);
		this.hashInfo = hashInfo;
	}

	/**
	 * @param context the IContext
	 * @param hashedValue the hashed value, e.g. {SSHA256}&lt;hash&gt;
	 * @deprecated @see {@link #setHashUnsafe(IContext, String)}
	 */
	@Deprecated
	public synchronized void setHash(IContext context, String hashedValue) {
		setHashUnsafe(context, hashedValue);
	}

	/**
	 * @param context the IContext
	 * @param hashedValue the hashed value, e.g. {SSHA256}&lt;hash&gt;
	 */
	public synchronized void setHashUnsafe(IContext context, String hashedValue) {
		checkWriteAccess(context);
		HashInfo hashInfo = HashInfo.getInstanceByHashedValue(hashedValue);
		super.setValue(context, hashInfo.hashedValue, false);
		this.hashInfo = hashInfo;
	}

	/**
	 * Clears the value, hashInfo and emptiness directly, without access checks and without calling
	 * the superclass.
	 */
	public synchronized void setValueToNull() {
		value = null;
		hashInfo = null;
		isEmpty = true;
	}

    /**
     * Null or empty candidates never match. Otherwise the check goes to hashInfo, so a value or
     * hash must have been set first.
     */
    @Override
	public synchronized boolean verifyValue(IContext context, String value) {
		checkReadAccess(context);
		if(value == null || value.isEmpty())
			return false;
		return hashInfo.verify(value);
    }


	@Override
	public String getValueFromString(String value) {
		return value;
	}

	public String getUnhashedValue(IContext context) {
		checkReadAccess(context);
		return hashInfo == null ? null : hashInfo.unhashedValue;
	}

	@Override
	public boolean isEmpty() {
		return this.isEmpty;
	}

	/**
	 * Equal only when the emptiness flags match and the superclass also reports equality; hashCode
	 * mixes in the same flag to stay consistent with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DravivoHashStringImpl)) return false;
		DravivoHashStringImpl that = (DravivoHashStringImpl) o;
		return isEmpty == that.isEmpty && super.equals(o);
	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 31 * hash + (isEmpty ? 1 : 0);
		return hash;
	}
}
