/*
 * Long-typed object member for an auto-numbered attribute. Initial values are parsed from decimal
 * strings, but callers can never assign a value through setValue.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoAutoNumberImpl extends DravivoObjectMemberImpl<Long> implements DravivoAutoNumber {

    public DravivoAutoNumberImpl(String attrName) {
        super(attrName);
    }

    public DravivoAutoNumberImpl(final String attrName, final boolean virtualAttribute, final String initialValue) {
        super(attrName, virtualAttribute, initialValue);
    }

    public DravivoAutoNumberImpl(IMetaPrimitive primitive) {
        super(primitive);
    }

    /**
     * Null or empty text yields null. Any other text must be a decimal long or Long.parseLong
     * throws NumberFormatException; for example "42" gives 42L.
     */
    @Override
    public Long getValueFromString(String value) {
        return value == null || value.isEmpty() ? null : Long.parseLong(value);
    }

    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }

    /**
     * Rejects every manual assignment, including null, with UnsupportedOperationException.
     */
    @Override
	public void setValue(IContext context, Long value, boolean isDirty) {
		throw new UnsupportedOperationException("Autonumber value can not be set manually.");
	}


}
