/*
 * Holds one microflow's variables and its latest error. The variables are an immutable map that
 * each set or remove replaces, and the map is seeded with currentUser taken from the microflow's
 * context at construction.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.modules.microflowengine.microflow.{Microflow, Scope}

import scala.collection.immutable

class ScopeImpl(val microflow: Microflow) extends Scope {
  private var variables: immutable.Map[String, DravivoValue] = immutable.Map(
    "currentUser" -> ObjectValue(microflow.getContext.getCurrentUserObject)
  )
  private var latestError: Option[Throwable] = None

  override def getLatestError: Option[Throwable] = latestError
  override def setLatestError(error: Throwable): Unit = latestError = Some(error)
  /**
   * Returns the current immutable map, so later setVariable or removeVariable calls do not change
   * a map already handed out.
   */
  override def getVariables: Map[String, DravivoValue] = variables
  override def getVariable(name: String): Option[DravivoValue] = variables.get(name)
  /**
   * An existing name is overwritten.
   */
  override def setVariable(name: String, value: DravivoValue): Unit = variables += (name -> value)
  override def removeVariable(name: String): Unit = variables -= name

  override def getMicroflow: Microflow = microflow
}
