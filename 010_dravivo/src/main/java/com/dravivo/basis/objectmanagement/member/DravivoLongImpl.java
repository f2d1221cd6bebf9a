/*
 * Long object member whose value and initial value are parsed from decimal text, where null or
 * empty text means no value.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoLongImpl extends DravivoObjectMemberImpl<Long> implements DravivoLong {

    public DravivoLongImpl(String attrName) {
        super(attrName);
    }

    public DravivoLongImpl(final String attrName, final boolean virtualAttribute, final String initialValue) {
        super(attrName, virtualAttribute, initialValue);
    }

    public DravivoLongImpl(IMetaPrimitive primitive) {
        super(primitive);
    }

    /**
     * Non-numeric or out-of-range text, such as "9223372036854775808", makes Long.parseLong throw
     * NumberFormatException.
     */
    @Override
    public Long getValueFromString(String value) {
        return value == null || value.isEmpty() ? null : Long.parseLong(value);
    }


    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }


}
