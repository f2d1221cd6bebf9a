/*
 * Date-time object member that stores java.util.Date values and converts them to and from text as
 * epoch milliseconds. It also carries a localize flag, taken from the constructor or from the
 * primitive's metadata, which callers read through shouldLocalize.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

public class DravivoDateTimeImpl extends DravivoObjectMemberImpl<java.util.Date> implements DravivoDateTime {
    private final boolean localize;

    public DravivoDateTimeImpl(String attrName, boolean localize) {
        super(attrName);
        this.localize = localize;
    }

    public DravivoDateTimeImpl(final String attrName, final boolean virtualAttribute, final String initialValue, boolean localize) {
        super(attrName, virtualAttribute, initialValue);
        this.localize = localize;
    }

    public DravivoDateTimeImpl(final IMetaPrimitive primitive) {
        super(primitive);
        this.localize = primitive.shouldLocalizeDate();
    }

    /**
     * Convenience overload: the long is epoch milliseconds, wrapped in a Date and passed to the
     * inherited two-argument setValue.
     */
    public void setValue(final IContext context, final long dateTime) {
        super.setValue(context, new Date(dateTime));
    }

    /**
     * Text must be a decimal millisecond count; for example "1000" gives one second after the
     * epoch. Null or empty text gives null.
     */
    @Override
    public java.util.Date getValueFromString(final String value) {
        return value == null || value.isEmpty() ? null : new Date(Long.parseLong(value));
    }

    @Override
    public void parseInitialValueFromString(final String value) {
        setInitialValue(getValueFromString(value));
    }

    /**
     * A null value becomes the empty string, which getValueFromString turns back into null, so the
     * two methods round-trip.
     */
    @Override
    public String parseValueToString(final IContext context) {
        final Date value = getValue(context);
        if (value == null) {
            return "";
        } else {
            return Long.toString(value.getTime());
        }
    }

    public boolean shouldLocalize() {
        return localize;
    }
}
