// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.ActionListener;

public abstract class UserActionListener<T extends UserAction<?>> extends ActionListener<T> {
  public UserActionListener(Class<T> targetClass) { super(targetClass); }
}
