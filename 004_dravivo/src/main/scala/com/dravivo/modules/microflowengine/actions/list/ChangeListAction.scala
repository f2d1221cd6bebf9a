/*
 * Changes a list variable in the microflow scope in place, adding, removing, replacing or clearing
 * its objects by means of an optional expression. exprValueAsList turns the expression result into
 * a java list, and removal matches objects by identifier. If the named variable is missing or is
 * not a list, execute does nothing and returns an empty result.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.util

import com.dravivo.basis.value.{IdentifierValue, ListValue, ObjectValue, RefSetValue}
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelChangeListActionType
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.basis.component.LocalComponent
import com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables

import scala.jdk.CollectionConverters._

class ChangeListAction(component: LocalComponent, changeVariableName: String, actionType: ModelChangeListActionType, expr: Option[MxExpressionImpl]) extends MicroflowAction {
  override def name: String = "ChangeList"

  override def inputConstants: Map[String, AnyRef] = Map("changeListActiontype" -> actionType,
    "expression" -> expr.orNull
  )

  /**
   * The target list is an input too, alongside any variables the expression reads.
   */
  override def inputVariableNames: Set[String] = referencedVariables(expr) + changeVariableName

  override def execute(microflow: Microflow): Result = {
    microflow.getScope.getVariable(changeVariableName) match {
      case Some(listValue: ListValue) =>
        val mxObjects = listValue.value
        val context: IContext = microflow.getContext
        actionType match {
          case ModelChangeListActionType.ADD =>
            mxObjects.addAll(exprValueAsList(context, microflow))
          case ModelChangeListActionType.CLEAR =>
            mxObjects.clear()
          case ModelChangeListActionType.REMOVE =>
            remove(mxObjects, exprValueAsList(context, microflow))
          case ModelChangeListActionType.SET =>
            // Only replace the contents when the expression yields a different list instance.
            val newValue = exprValueAsList(context, microflow)

            // When the expression evaluates to this same list, clearing first would also empty the
            // source and leave the variable empty.
            if (newValue ne mxObjects) {
              mxObjects.clear()
              mxObjects.addAll(newValue)
            }
        }
      case _ =>
    }
    Result.empty
  }

  /**
   * No expression, an unmatched value type or an empty reference set each yield an empty list, so
   * ADD and REMOVE then change nothing.
   */
  protected def exprValueAsList(context: IContext, microflow: Microflow): util.List[IDravivoObject] = {
    expr.map(_.evaluate(context, microflow.getScope.getVariables)) match {
      case Some(listValue: ListValue) => listValue.value
      case Some(objValue: ObjectValue) => List(objValue.value).asJava
      case Some(idValue: IdentifierValue) => List(component.core.retrieveId(context, idValue.value)).asJava
      case Some(refSetValue: RefSetValue) if !refSetValue.value.isEmpty => component.core.retrieveIdList(context, refSetValue.value)
      case _ => List.empty[IDravivoObject].asJava
    }
  }

  private def remove(current: util.List[IDravivoObject], toRemove: util.List[IDravivoObject]): Unit = {
    val li = current.asScala.zipWithIndex
    // Duplicates in toRemove are dropped, and each remaining object removes only the first element
    // with its id, so removing A from [A, B, A] leaves [B, A].
    val indicesToRemove = toRemove.asScala.distinct.flatMap(obj => li.find(_._1.getId == obj.getId).map(_._2))
    // Remove from the highest index down so earlier removals don't shift later indices
    val descIndices = indicesToRemove.sortWith(_ >= _)
    descIndices.foreach(current.remove _)
  }
}
