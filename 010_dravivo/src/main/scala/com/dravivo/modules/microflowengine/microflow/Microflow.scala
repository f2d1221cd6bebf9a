/*
 * Declares the running-microflow interface, an ICoreAction yielding AnyRef that exposes its
 * context, name, core, monitor and currently executing object.
 */
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.action.Context
import com.dravivo.core.internal.ICore
import com.dravivo.modules.microflowengine.debugger.MicroflowMonitor
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject
import com.dravivo.systemwideinterfaces.core.ICoreAction

trait Microflow extends ICoreAction[AnyRef] {
  def getContext(): Context
  def getName: String
  def getScope: Scope
  def getReturnValue: ReturnValue
  def getCore: ICore
  def getMonitor: MicroflowMonitor
  def stepInto: Boolean
  def getCurrentlyExecutingMicroflowObject: MicroflowObject
  /**
   * Executing objects use these setters to swap the active scope, record the return value and set
   * an exception to rethrow.
   */
  def setScope( scope:Scope)
  def setReturnValue( returnValue:ReturnValue)
  def setExceptionToRethrow( exception:Exception)
}
