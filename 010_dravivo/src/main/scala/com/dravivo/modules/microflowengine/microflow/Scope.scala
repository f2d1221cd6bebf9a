/*
 * Declares a microflow's variable scope: named DravivoValue variables with lookup, assignment and
 * removal, the latest error, and the owning microflow.
 */
package com.dravivo.modules.microflowengine.microflow

import com.dravivo.basis.value.DravivoValue

trait Scope {

  def getLatestError: Option[Throwable]
  def setLatestError( error:Throwable)
  def getVariables: Map[String, DravivoValue]
  def getVariable(name: String): Option[DravivoValue]
  def setVariable(name: String, value: DravivoValue): Unit

  def removeVariable(name: String): Unit
  def getMicroflow: Microflow
}
