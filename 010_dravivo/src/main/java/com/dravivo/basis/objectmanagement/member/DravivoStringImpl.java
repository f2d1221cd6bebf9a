/*
 * String object member whose text is used as is, with an optional maximum length enforced on each
 * setValue.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class DravivoStringImpl extends DravivoObjectMemberImpl<String> implements DravivoString {
    /**
     * Zero or less means no limit; the three-argument constructor leaves it at 0, so those members
     * never check length.
     */
    private int maxLength;

    public DravivoStringImpl(String attrName, int maxLength) {
        super(attrName);
        this.maxLength = maxLength;
    }

    public DravivoStringImpl(final String attrName, final boolean virtualAttribute, final String initialValue) {
        super(attrName, virtualAttribute, initialValue);
    }

    public DravivoStringImpl(IMetaPrimitive primitive) {
        super(primitive);
        this.maxLength = primitive.getLength();
    }

    @Override
    public String getValueFromString(String value) {
        return value;
    }

    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(value);
    }

	@Override
    public void setValue(IContext context, String newValue, boolean isDirty) {
		checkLength(newValue);
		super.setValue(context, newValue, isDirty);
	}
        
    /**
     * Length counts UTF-16 chars through String.length. With maxLength 5, "hello" passes and
     * "hello!" (6) throws CoreRuntimeException; null always passes.
     */
    private void checkLength(String newValue) {
        if (maxLength > 0 && newValue != null && newValue.length() > maxLength) {
            throw new CoreRuntimeException("Attribute '" + getMxObject().getType() + "." + getName() + "' has a maximum length of " + maxLength + ", tried setting a value of length " + newValue.length() + ".");
        }
    }
}
