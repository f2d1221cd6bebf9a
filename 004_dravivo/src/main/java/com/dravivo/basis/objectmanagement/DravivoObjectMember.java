package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import scala.Option;

/**
 * A member of a DravivoObject that can be moved to a new parent, given per-context access rights,
 * and have its value, original value and states set by the owning object.
 */
public interface DravivoObjectMember<T> extends IDravivoObjectMember<T>
{
    void setParentObject(DravivoObject parentObject);

    /**
     * Returns a copy bound to the given parent; the copy constructor of DravivoObjectImpl relies on
     * this to keep copies apart.
     */
    DravivoObjectMemberImpl<T> withParent(DravivoObject parentObject);

    void setReadAccess(IContext context, boolean value);

    void setWriteAccess(IContext context, boolean value);

    void setInitialValue(T value);

    /**
     * The three-argument form always passes cascadingDelete as false.
     */
    default void setValue(IContext context, T value, boolean checkAccess)
    {
        setValue(context, value, checkAccess, false);
    }
    void setValue(IContext context, T value, boolean checkAccess, boolean cascadingDelete);

    void parseValueFromString(IContext context, String value, boolean checkAccess);

    void parseInitialValueFromString(String value);

    Option<String> getVirtualCaller();

    void setOriginalValue();

    void setState(IDravivoObjectMember.MemberState state);

    void overrideReadAccess(IContext context, boolean value);

    void overrideWriteAccess(IContext context, boolean value);

    void setMemberValueState(IDravivoObjectMember.MemberValueState valueState);

    void rollback(Context context);
}
