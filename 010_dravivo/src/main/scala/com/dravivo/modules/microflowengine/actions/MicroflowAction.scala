/*
 * Base type for microflow actions: implementations supply a name, input constants, the variables
 * they read and write, and `execute`. The error handling type and caption start as ROLLBACK and
 * empty, and only `initialize` changes them. The companion object reads a scope variable as a list
 * of objects, and collects the variables that expressions reference.
 */
package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.value.ListValue
import com.dravivo.basis.value.ObjectValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflow.ReturnValue
import com.dravivo.modules.microflowengine.microflow.Scope
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.systemwideinterfaces.core.IDravivoObject

trait MicroflowAction {

  private var errorHandling: ModelErrorHandlingType = ModelErrorHandlingType.ROLLBACK
  private var captionText: String = ""
  private[microflowengine] def initialize(errorHandlingType: ModelErrorHandlingType, caption: String = ""): Unit = {
    errorHandling = errorHandlingType
    captionText = caption
  }

  def name: String = ""

  def inputConstants: Map[String, Object] = Map.empty

  def getName: String = name

  /**
   * Java view of `inputConstants`, for callers that need a `java.util.Map`.
   */
  def getInputConstants : java.util.Map[String, Object] = {
    import scala.jdk.CollectionConverters._
    inputConstants.asJava
  }

  def inputVariableNames: Set[String] = Set.empty

  def outputVariableName: Option[String] = None

  def execute(microflow: Microflow): ReturnValue

  def errorHandlingType: ModelErrorHandlingType = errorHandling

  def caption: String = captionText

}

object MicroflowAction {
  def getObjectList(scope: Scope, variableName: String): List[IDravivoObject] = {
    import scala.jdk.CollectionConverters._
    // A `ListValue` gives its elements and an `ObjectValue` gives a one-element list. A missing
    // variable or any other value gives Nil.
    scope.getVariable(variableName) match {
			case Some(li: ListValue) =>
				li.value.asScala.toList
			case Some(ov: ObjectValue) =>
				List(ov.value)
			case _ =>
				Nil
		}

  }

  def referencedVariables(params: Iterable[MxExpression]): Set[String] = {
    // `Option(p)` drops null expressions before their referenced variables are merged into one
    // set.
    params.toSet.flatMap { p: MxExpression => Option(p) }.flatMap(_.referencedVariables)
  }
}
