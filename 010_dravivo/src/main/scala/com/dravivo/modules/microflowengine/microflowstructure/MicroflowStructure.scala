/*
 * Holds a microflow's static definition: its name, start object, all objects, input parameters,
 * locking options and return type, plus a mutable breakpoint flag. The companion's create converts
 * the Java input-parameter list to a Scala List before building the case class.
 */
package com.dravivo.modules.microflowengine.microflowstructure

import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject

import scala.jdk.CollectionConverters._

object MicroflowStructure {
  def create(name: String, startMicroflowObject: MicroflowObject, microflowObjects: java.util.List[MicroflowObject],
             inputParameters: java.util.List[MicroflowStructureInputParameter],
             concurrentExecutionAllowed: Boolean, i18nWhenLockedMessageKey: String,
             whenLockedMicroflow: String, returnType: String, sudoMode: Boolean, modelMicroflowId: java.util.UUID): MicroflowStructure =
    new MicroflowStructure(name, startMicroflowObject, microflowObjects, inputParameters.asScala.toList,
      concurrentExecutionAllowed, i18nWhenLockedMessageKey, whenLockedMicroflow, returnType)(sudoMode, modelMicroflowId)
}

/**
 * sudoMode and microflowId sit in a second parameter list, so the generated equals, hashCode,
 * toString and pattern matching ignore them.
 */
case class MicroflowStructure(name: String, startMicroflowObject: MicroflowObject, microflowObjects: java.util.List[MicroflowObject],
                         inputParameters: List[MicroflowStructureInputParameter], isConcurrentExecutionAllowed: Boolean,
                         i18nWhenLockedMessageKey: String, whenLockedMicroflow: String, returnType: String)(sudoMode: Boolean, microflowId: java.util.UUID) {
  def runInSudoMode: Boolean = sudoMode

  def modelMicroflowId: java.util.UUID = microflowId

  /**
   * breakpoint is a body var rather than a constructor field, so it is excluded from equality and
   * starts false on every new instance, copies included.
   */
  private var breakpoint:Boolean = false

  def setHasBreakpoint(hasBreakpoint: Boolean): Unit = {
    breakpoint = hasBreakpoint
  }

  def hasBreakpoint: Boolean = breakpoint
}
