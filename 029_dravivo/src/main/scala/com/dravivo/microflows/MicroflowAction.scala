package com.dravivo.microflows

import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}

import scala.jdk.CollectionConverters.MapHasAsJava

trait MicroflowAction {

  /**
   * Stays ROLLBACK with an empty caption until initialize is called.
   */
  private var errorHandling: ModelErrorHandlingType = ModelErrorHandlingType.ROLLBACK
  private var captionText: String = ""

  def name: String = ""

  // BEWARE OF USING java.lang.Object AND NOT scala.Any; Since we need to get this
  // to java, scala.Any will NOT work at runtime
  def inputConstants: Map[String, java.lang.Object] = Map()
  def inputVariableNames: Set[String] = Set()
  def outputVariableName: Option[String] = None

  def execute(microflow: Microflow): ReturnValue

  def getName: String = name
  /**
   * Java-facing view, hence java.lang.Object values.
   */
  def getInputConstants: java.util.Map[String, java.lang.Object] = inputConstants.asJava
  def errorHandlingType: ModelErrorHandlingType = errorHandling
  def caption: String = captionText

  /**
   * Overwrites both fields; leaving out caption resets an earlier caption to "".
   */
  def initialize(errorHandlingType: ModelErrorHandlingType, caption: String = ""): Unit = {
    this.errorHandling = errorHandlingType
    this.captionText = caption
  }
}
