/*
 * Boolean object member that parses values from text and refuses null assignments, so setValue
 * only ever stores true or false.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoBooleanImpl extends DravivoObjectMemberImpl<Boolean> implements DravivoBoolean {

    public DravivoBooleanImpl(String attrName) {
        super(attrName);
    }

    public DravivoBooleanImpl(String attrName, final boolean virtualAttribute, final String initialValue) {
        super(attrName, virtualAttribute, initialValue);
    }

    public DravivoBooleanImpl(IMetaPrimitive primitive) {
        super(primitive);
    }

    /**
     * Null or empty text gives null. Other text goes through Boolean.parseBoolean, so only "true"
     * in any letter case gives true, and anything else, such as "yes" or "1", gives false.
     */
    @Override
    public Boolean getValueFromString(String value) {
        return value == null || value.isEmpty() ? null : Boolean.parseBoolean(value);
    }

    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }

    /**
     * The null check runs before the superclass is called, so a rejected call leaves the current
     * value untouched.
     */
    @Override
    public void setValue(IContext context, Boolean value, boolean isDirty) {
        if (value == null) {
            throw new IllegalArgumentException("Boolean member can not be set to null");
        }
        super.setValue(context, value, isDirty);
    }

}
