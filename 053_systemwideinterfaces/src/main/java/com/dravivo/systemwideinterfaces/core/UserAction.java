// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.actionmanagement.CoreAction;

public abstract class UserAction<R> extends CoreAction<R> {
  public UserAction(IContext context) { super(context); }

  @Override
  public com.dravivo.basis.action.Context getContext() { return (com.dravivo.basis.action.Context) super.getContext(); }

  public com.dravivo.basis.action.Context context() { return getContext(); }

  public abstract R executeAction() throws Exception;

  @Override
  public R execute() throws Exception { return executeAction(); }
}
