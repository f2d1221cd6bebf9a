/*
 * Declares one value slot of a DravivoObject: its value, original value and change state,
 * per-context read and write rights, and string parsing. DravivoObjectImpl calls these methods to
 * filter, set, track and clone its members.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Member of a DravivoObject; read and write rights are held per member and checked against the
 * given context.
 */
public interface DravivoObjectMember<T extends Object> extends Cloneable, IDravivoObjectMember<T> {
    /**
     * DravivoObjectImpl.clone calls this on each cloned member so that it refers to the cloned
     * object.
     */
    void setParentObject(DravivoObject dravivoObject);

    /**
     * initializeSecurity calls this and setWriteAccess with flags derived from the role-matched
     * access entries.
     */
    void setReadAccess(IContext context, boolean accessValue);

    void setWriteAccess(IContext context, boolean accessValue);

    LocalComponent getComponent();

    boolean hasReadAccess(IContext context);

    boolean hasWriteAccess(IContext context);

    T getValue(IContext context);

    void setInitialValue(T value);

    void setValue(IContext context, T value);

    /**
     * DravivoObjectImpl.setValue passes its informWhenNotAllowed flag through as checkRights.
     */
    void setValue(IContext context, T value, boolean checkRights);

    void parseValueFromString(IContext context, String stringValue);

    void parseValueFromString(IContext context, String stringValue, boolean checkRights);

    String parseValueToString(IContext context);

    void parseInitialValueFromString(String stringValue);

    String toString();

    String toString(IContext context);

    boolean isVirtual();

    String getVirtualCaller();

    /**
     * setInitialState calls this only for non-virtual members, right after setting their state to
     * UNCHANGED.
     */
    void setOriginalValue();

    T getOriginalValue(IContext context);

    MemberState getState();

    MemberValueState getMemberValueState(IContext context);

    void setState(MemberState localState);

    String getName();

    int hashCode();

    boolean equals(Object otherObject);

    DravivoObjectMember<T> clone() throws CloneNotSupportedException;

    void overrideReadAccess(IContext context, boolean readAccess);

    void overrideWriteAccess(IContext context, boolean writeAccess);

    void setMemberValueState(MemberValueState memberValueState);

    void rollback(Context actionContext);
}
