package com.dravivo.webui.actions.microflow.offline

import com.dravivo.basis.value.{ListValue, ObjectValue}
import com.dravivo.microflows._
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.webui.feedback.PushToClientFeedback
import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._

/**
 * Sends the object or list in the variable to the client, which stores it offline. Outside a
 * client context nothing happens; an empty variable sends nothing.
 */
class PushToClientAction(dataVariableName: String) extends MicroflowAction {

  override def name: String = "PushToClient"

  override def inputConstants: Map[String, AnyRef] = Map.empty

  override def inputVariableNames: Set[String] = Set(dataVariableName)

  override def execute(microflow: Microflow): Result = {
    microflow.getContext.asOptionOf[ClientContext].foreach { context =>
      val ids = microflow.getScope.getVariable(dataVariableName).toSeq.flatMap {
        case ObjectValue(obj) => Seq(obj.getId)
        case ListValue(objects) => objects.asScala.map(_.getId).toSeq
        case _ => Seq.empty
      }
      if (ids.nonEmpty) context.addFeedback(new PushToClientFeedback(ids))
    }
    Result.empty
  }
}
