/*
 * Holds the listener setup for one kind of action. A subclass is bound to a single ICoreAction
 * subclass and implements check to decide which actions it applies to. Callers fill separate
 * before and after lists through the add methods, and each entry is an EventActionInfo that wraps
 * either an action name or a Consumer. createClone relies on Object.clone, which copies shallowly,
 * so a clone shares the same before and after lists and targetClass with its source.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Listens to actions of the target class: check decides whether an action matches, and then its
 * before events, replacing action and after events run with it.
 */
public abstract class ActionListener<T extends ICoreAction<?>> implements Cloneable {
  private final Class<T> targetClass;
  private final List<EventActionInfo<?>> before = new ArrayList<>();
  private final List<EventActionInfo<?>> after = new ArrayList<>();
  private String replace;

  public ActionListener(Class<T> targetClass) { this.targetClass = targetClass; }

  public abstract boolean check(T action);

  public Class<T> getTargetClass() { return targetClass; }

  @SuppressWarnings("unchecked")
  public ActionListener<T> createClone() {
    try {
      return (ActionListener<T>) clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so clone cannot throw here. The wrap only keeps
      // createClone free of a checked exception.
      throw new IllegalStateException(e);
    }
  }

  public List<EventActionInfo<?>> getBefore() { return before; }

  public List<EventActionInfo<?>> getAfter() { return after; }

  public String getReplace() { return replace; }

  public void addBeforeEvent(Consumer<IDravivoObject> function, boolean raiseExceptionOnFalse) {
    before.add(new EventActionInfo<IDravivoObject>(function, raiseExceptionOnFalse));
  }

  public void addBeforeEvent(String actionName, boolean raiseExceptionOnFalse) {
    before.add(new EventActionInfo<IDravivoObject>(actionName, raiseExceptionOnFalse));
  }

  /**
   * After events are always registered with raiseExceptionOnFalse false; only before events can
   * set it to true.
   */
  public void addAfterEvent(String actionName) {
    after.add(new EventActionInfo<IDravivoObject>(actionName, false));
  }

  public void addAfterEvent(Consumer<IDravivoObject> function) {
    after.add(new EventActionInfo<IDravivoObject>(function, false));
  }
}
