/*
 * Extends the read-side member contract with the mutators used while objects are built, loaded and
 * restored. These cover reparenting, access rights, initial, parsed and original values, states
 * and rollback. DravivoObjectMemberImpl in this document implements it.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import scala.Option;

/**
 * Contract for one member of a DravivoObject, adding to IDravivoObjectMember the setters for parent,
 * access rights, values and states used while building and loading objects.
 */
public interface DravivoObjectMember<T> extends IDravivoObjectMember<T> {

  void setParentObject(DravivoObject parentObject);

  /**
   * Returns a copy attached to the given parent and leaves this member unchanged.
   */
  DravivoObjectMemberImpl<T> withParent(DravivoObject parentObject);

  /**
   * In DravivoObjectMemberImpl this may be called only once per member, since a second call
   * throws; overrideReadAccess and overrideWriteAccess replace an existing right instead.
   */
  void setReadAccess(IContext context, boolean canRead);

  void setWriteAccess(IContext context, boolean canWrite);

  void setInitialValue(T value);

  T getValueFromString(String value);

  void setValue(IContext context, T value, boolean checkAssociationMultiplicity);

  void parseValueFromString(IContext context, String value, boolean checkAssociationMultiplicity);

  void parseInitialValueFromString(String value);

  Option<String> getVirtualCaller();

  void setOriginalValue();

  void setState(IDravivoObjectMember.MemberState state);

  void overrideReadAccess(IContext context, boolean canRead);

  void overrideWriteAccess(IContext context, boolean canWrite);

  void setMemberValueState(IDravivoObjectMember.MemberValueState memberValueState);

  void rollback(Context context);
}
