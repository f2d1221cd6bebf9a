/*
 * Runs a microflow through the core, either asynchronously as a Future or synchronously. Both
 * paths convert the raw result into a ReturnValue through one shared processResult step.
 */
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{EnumerationValue, DravivoValue}
import com.dravivo.modules.microflowengine.microflow.{CustomReturnType, Microflow, Result, ReturnValue}
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import java.lang.{Object => JObject}
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

object MicroflowExecuter {

  def execute(component: LocalComponent, microflow: Microflow): Future[ReturnValue] =
    component.core.executeAsyncScala(microflow)
      .map(processResult(microflow, component))

  def executeSync(component: LocalComponent, microflow: Microflow): ReturnValue = {
    val result = component.core.executeSync[AnyRef](microflow)
    processResult(microflow, component)(result)
  }

  /**
   * A CustomReturnType passes through unchanged. Otherwise the microflow's declared return type
   * decides: an enumeration result is looked up among the enumeration's values using the raw
   * result as the key, and any other result is wrapped with DravivoValue.
   */
  private def processResult(microflow: Microflow, component: LocalComponent)(result: JObject): ReturnValue  = result match {
    case r: CustomReturnType => r
    case res =>
      val returnType = component.microflowEngine.getMicroflowReturnType(microflow.getName)
      returnType.getType match {
        case DataTypeEnum.Enumeration => Result(EnumerationValue(returnType.getEnumeration.getEnumValues.get(res)))
        case _                        => Result(DravivoValue(res))
      }
  }
}
