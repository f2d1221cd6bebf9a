package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.function.Consumer;

/**
 * One before or after event of an action listener: an action (microflow or Java action) by name,
 * or a function.
 */
public class EventActionInfo<T> {
  public final String actionName;
  public final boolean raiseExceptionOnFalse;
  private final Consumer<IDravivoObject> function;

  public EventActionInfo(String classOrActionName, boolean raiseExceptionOnFalse) {
    this.actionName = classOrActionName;
    this.raiseExceptionOnFalse = raiseExceptionOnFalse;
    this.function = null;
  }

  public EventActionInfo(Consumer<IDravivoObject> function, boolean raiseExceptionOnFalse) {
    this.actionName = function.getClass().getName();
    this.raiseExceptionOnFalse = raiseExceptionOnFalse;
    this.function = function;
  }

  public boolean representsFunction() { return function != null; }

  public Consumer<IDravivoObject> function() { return function; }
}
