/*
 * Adapts ListenersRegistry onto an ActionManager by forwarding each registration to it. Commit and
 * delete listeners take lists, so they are wrapped in a per-object consumer first. Create and
 * change listeners already take a single object and pass through unchanged. Every before-listener
 * registration passes false as the manager's extra argument.
 */
package com.dravivo.basis.actionmanagement

import java.util
import java.util.function
import java.util.function.Consumer

import com.dravivo.core.actionmanagement._
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class ListenersRegistryImpl(actionManagerObj: ActionManager) extends ListenersRegistry {

  private val _actionManager: ActionManager = actionManagerObj

  private def actionManager = _actionManager

  override def addListener[T <: CoreAction[_]](al: ActionListener[T]): Unit = {
    actionManager.register(al)
  }

  /**
   * The wrapper calls f once per object with a one-element list. Objects A then B reach f as [A]
   * and then [B], never as [A, B]. singletonList is immutable, so f must not modify the list.
   */
  private def asListConsumer(f: Consumer[util.List[IDravivoObject]]) = new function.Consumer[IDravivoObject] {

    override def accept(t: IDravivoObject): Unit = f.accept(util.Collections.singletonList(t))

  }

  override def registerAfterCommitListener(f: Consumer[util.List[IDravivoObject]]): Unit = {
    actionManager.registerAfterCommitListener(asListConsumer(f))
  }

  override def registerBeforeCommitListener(f: Consumer[util.List[IDravivoObject]]): Unit = {
    actionManager.registerBeforeCommitListener(asListConsumer(f), false)
  }

  override def registerAfterDeleteListener(f: Consumer[util.List[IDravivoObject]]): Unit = {
    actionManager.registerAfterDeleteListener(asListConsumer(f))
  }

  override def registerBeforeDeleteListener(f: Consumer[util.List[IDravivoObject]]): Unit = {
    actionManager.registerBeforeDeleteListener(asListConsumer(f), false)
  }

  override def registerAfterCreateListener(f: Consumer[IDravivoObject]): Unit = {
    actionManager.registerAfterCreateListener(f)
  }

  override def registerBeforeCreateListener(f: Consumer[IDravivoObject]): Unit = {
    actionManager.registerBeforeCreateListener(f, false)
  }

  override def registerAfterChangeListener(f: Consumer[IDravivoObject]): Unit = {
    actionManager.registerAfterChangeListener(f)
  }

  override def registerBeforeChangeListener(f: Consumer[IDravivoObject]): Unit = {
    actionManager.registerBeforeChangeListener(f, false)
  }
}
