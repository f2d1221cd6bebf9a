/*
 * Registration point for callbacks around object events. It takes a listener for a core action
 * type, before and after consumers for commit and delete that receive a list of objects, and
 * before and after consumers for create and change that receive one object.
 */
package com.dravivo.core.actionmanagement

import java.util
import java.util.function.Consumer

import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait ListenersRegistry {
  def addListener[T <: CoreAction[_]](al: ActionListener[T]): Unit
  def registerAfterCommitListener(f: Consumer[util.List[IDravivoObject]]): Unit
  def registerBeforeCommitListener(f: Consumer[util.List[IDravivoObject]]): Unit
  def registerAfterDeleteListener(f: Consumer[util.List[IDravivoObject]]): Unit
  def registerBeforeDeleteListener(f: Consumer[util.List[IDravivoObject]]): Unit
  def registerAfterCreateListener(f: Consumer[IDravivoObject]): Unit
  def registerBeforeCreateListener(f: Consumer[IDravivoObject]): Unit
  def registerAfterChangeListener(f: Consumer[IDravivoObject]): Unit
  def registerBeforeChangeListener(f: Consumer[IDravivoObject]): Unit
}
