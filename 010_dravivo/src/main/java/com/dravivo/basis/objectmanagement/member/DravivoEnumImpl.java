/*
 * Enumeration-typed object member that holds the identifier of one enum value as a String. At
 * construction it copies each enum value's identifier and caption key into an insertion-ordered
 * map. setValue then uses that map to decide whether a value is kept. Unknown identifiers and
 * empty strings are stored as null rather than raising an error.
 */
package com.dravivo.basis.objectmanagement.member;

import com.google.common.collect.Maps;
import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;

public class DravivoEnumImpl extends DravivoObjectMemberImpl<String> implements DravivoEnum, IDravivoObjectMember<String> {
    /**
     * Maps each enum identifier to its I18N caption key, in the order the enumeration's value map
     * iterates; built once per instance.
     */
    private final Map<String, String> options;
    private final IMetaEnumeration enumeration;

    public DravivoEnumImpl(String attrName, IMetaEnumeration enumeration) {
        this(attrName, false, null, enumeration);
    }

    public DravivoEnumImpl(final String attrName, final boolean virtualAttribute, final String initialValue, IMetaEnumeration enumeration) {
        super(attrName, virtualAttribute, initialValue);
        this.enumeration = enumeration;
        options = generateOptions(enumeration);
    }


    public DravivoEnumImpl(IMetaPrimitive primitive) {
        super(primitive);
        this.enumeration = primitive.getEnumeration();
        options = generateOptions(primitive.getEnumeration());
    }

    /**
     * The enumeration must be non-null or the getEnumValues call throws NullPointerException. If
     * an identifier repeats, the later caption replaces the earlier one but keeps the first
     * position.
     */
    private static Map<String, String> generateOptions(IMetaEnumeration enumeration) {
        final Map<String, String> options = Maps.newLinkedHashMap();
        for (final IMetaEnumValue enumValue : enumeration.getEnumValues().values()) {
            options.put(enumValue.getIdentifier(), enumValue.getI18NCaptionKey());
        }
        return options;
    }

    /**
     * Any text that is not a known identifier, such as a caption key or a misspelling, is stored
     * as null without error.
     */
    @Override
    public void setValue(IContext context, String value, boolean isDirty) {
        if (value == null || value.isEmpty()) {
            super.setValue(context, null, isDirty);
        } else {
            if (!options.containsKey(value)) {
                super.setValue(context, null, isDirty);
            } else {
                super.setValue(context, value, isDirty);
            }
        }
    }

    @Override
    public IMetaEnumeration getEnumeration() {
        return enumeration;
    }

    /**
     * Checks against the enumeration's current value map rather than the options copy; the context
     * argument is not used.
     */
    public Boolean isValid(final IContext context, final String literal) {
        return enumeration.getEnumValues().containsKey(literal);
    }

    /**
     * Unlike setValue, this does no membership check; it only turns empty text into null.
     */
    @Override
    public String getValueFromString(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }


    @Override
    public void parseInitialValueFromString(String value) {
        setInitialValue(getValueFromString(value));
    }
}
