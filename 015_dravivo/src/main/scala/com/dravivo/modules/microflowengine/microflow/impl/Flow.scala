/*
 * An edge between two microflow objects, carrying an optional case value. checkCondition decides
 * whether the edge is taken by matching that value against the scope's $gatewayOutput when the
 * origin is an Activity running a GatewayAction or InheritanceSplitAction. Origin and destination
 * are mutable and are set after construction.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{EmptyValue, EnumerationValue}
import com.dravivo.modules.microflowengine.actions.other.{GatewayAction, InheritanceSplitAction}
import com.dravivo.modules.microflowengine.microflow.Scope
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructureOptimizer

case class Flow(
    flowValue: Option[String],
    isErrorHandler: Boolean = false,
    var origin: Option[MicroflowObject] = None,
    var destination: Option[MicroflowObject] = None
) {
  /**
   * A null or empty string becomes None, which the non-enum checks treat as matching any output.
   */
  def this(value: String, errorHandler: Boolean) = this(
    Option(value).filter(_.nonEmpty),
    errorHandler
  )
  def this() = this(None)

  def setOrigin(originOrNull: MicroflowObject): Unit = this.origin = Option(
    originOrNull
  )
  def setDestination(detinationOrNull: MicroflowObject): Unit =
    this.destination = Option(detinationOrNull)

  private def checkGateway(microflowScope: Scope): Boolean =
    microflowScope.getVariable("$gatewayOutput").getOrElse(EmptyValue) match {
      // An enum output needs an exact identifier match, so a flow with no value is never taken
      // here.
      case enumValue: EnumerationValue => flowValue.contains(enumValue.value.getIdentifier)
      case EmptyValue => flowValue.forall(_ == MicroflowStructureOptimizer.EMPTY)
      // Other outputs are compared as text, ignoring case: an output of true matches the flow
      // value "TRUE".
      case other => flowValue.forall(_.equalsIgnoreCase(String.valueOf(other.get())))
    }

  // The flow is taken when the gateway output's type is a subclass of the flow's type
  private def checkSplit(microflowScope: Scope, component: LocalComponent): Boolean =
    microflowScope.getVariable("$gatewayOutput").getOrElse(EmptyValue) match {
      case EmptyValue => flowValue.forall(_ == MicroflowStructureOptimizer.EMPTY)
      case other => flowValue.forall(
        fv => component.core.isSubClassOf(
          fv, String.valueOf(other.get())
        )
      )
    }

  /**
   * Flows with the DEFAULT_CASE value, and any flow whose origin is not such an Activity, always
   * pass.
   */
  def checkCondition(component: LocalComponent, microflowScope: Scope): Boolean =
    origin match {
      case Some(activity: Activity) => activity.getMicroflowAction match {
        case _: GatewayAction if !this.flowValue.contains(
          MicroflowStructureOptimizer.DEFAULT_CASE
        ) => checkGateway(microflowScope)
        case _: InheritanceSplitAction if !this.flowValue.contains(
          MicroflowStructureOptimizer.DEFAULT_CASE
        ) => checkSplit(microflowScope, component)
        case _ => true
      }
      case _ => true
    }
}
