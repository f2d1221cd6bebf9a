// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

public interface IDravivoObjectMember<T> {
  enum MemberState { UNCHANGED, CHANGED }

  enum MemberValueState { NOT_SET, SET }

  String getName();

  T getValue(IContext context);

  void setValue(IContext context, T value);

  T getOriginalValue(IContext context);

  void parseValueFromString(IContext context, String value);

  String parseValueToString(IContext context);

  boolean isVirtual();

  MemberState getState();

  MemberValueState getMemberValueState(IContext context);

  boolean hasReadAccess(IContext context);

  boolean hasWriteAccess(IContext context);
}
