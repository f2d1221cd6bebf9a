/*
 * Action side of CoreActionHandler.call: a result through call or execute, a concurrency hook and
 * a context setter.
 */
package com.dravivo.core.actionmanagement.internal

import com.dravivo.systemwideinterfaces.core.IContext

trait InternalCoreAction[R] {
  def call(): R

  @throws[Exception]
  def execute(): R

  def handleConcurrentExecution(): Unit

  def setContext(context: IContext): Unit
}
