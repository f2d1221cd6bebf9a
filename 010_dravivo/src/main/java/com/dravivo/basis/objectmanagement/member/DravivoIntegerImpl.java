/*
 * Integer object member that parses decimal text and returns values as Integer. getValue converts
 * whatever Number the superclass holds with intValue.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoIntegerImpl extends DravivoObjectMemberImpl<Integer> implements DravivoInteger {

    public DravivoIntegerImpl(String attrName) {
        super(attrName);
    }

    public DravivoIntegerImpl(final String attrName, final boolean virtualAttribute, final String initialValue) {
        super(attrName, virtualAttribute, initialValue);
    }

    public DravivoIntegerImpl(IMetaPrimitive primitive) {
        super(primitive);
    }

    /**
     * Text outside the int range, such as "2147483648", makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public Integer getValueFromString(String value) {
        return value == null || value.isEmpty() ? null : Integer.parseInt(value);
    }

    /**
     * Reads through Number, so a value held as another numeric type is converted rather than cast.
     * intValue truncates: a Long 4294967297 becomes 1 and a Double 2.9 becomes 2.
     */
    @Override
    public Integer getValue(final IContext context) {
        final Number value = super.getValue(context);

		return (value != null ? (Integer) value.intValue() : null);
	}

    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }
}
