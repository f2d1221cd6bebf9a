/*
 * Turns model microflow objects into runnable actions. Exclusive and inheritance splits become
 * gateway actions. Looped activities become loop actions over a nested structure that is
 * registered with the engine. Action activities go to the action registry. An unknown object,
 * split condition or loop source raises DravivoRuntimeException.
 */
package com.dravivo.modules.microflowengine.actions.impl

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.microflowengine.actions.loops.{ListLoopMicroflowAction, WhileLoopMicroflowAction}
import com.dravivo.modules.microflowengine.actions.other.{GatewayAction, InheritanceSplitAction}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.commons.lang3.StringUtils

class MicroflowActionBuilder(microflowEngine: MicroflowEngineModule, component: LocalComponent, actionRegistry: MicroflowActionRegistry) {

  def getComponent = this.component

  /**
   * Dispatches on the runtime type. microflowName matters only when naming the nested structures
   * of looped activities.
   */
  def createMicroflowAction(modelMicroflowObject: ModelMicroflowObject, microflowName: String): MicroflowAction = {
    modelMicroflowObject match {
      case split: ModelExclusiveSplit => {
        createGatewayAction(split)
      }
      case split: ModelInheritanceSplit => {
        createGatewayAction(split)
      }
      case activity: ModelLoopedActivity => {
        createLoopedNestedMicroflowAction(activity,microflowName)
      }
      case activity: ModelActionActivity => {
        actionRegistry.createMicroflowAction(activity)
      }
      case _ => {
        throw new DravivoRuntimeException("Unexpected microflow object '" + modelMicroflowObject.getClass().getName() + "'")
      }
    }
  }

  /**
   * Returns None for null or empty text, so callers' orNull passes null to the action when there
   * is no expression.
   */
  protected def parseExpression(expression: String) = {
    Option(expression) collect {
      case expr if expr.nonEmpty => LanguageParserUtil.parseMxExpression(this.component, expr)  
    }
  }
  
  private def createGatewayAction(split: ModelExclusiveSplit): MicroflowAction = {
    val retVal = split.splitCondition match {
      case condition: ModelRuleSplitCondition => {
        val microflowName = condition.ruleCall.rule
        val parameterMappings = condition.ruleCall.parameterMappings flatMap { mapping =>
          // Each rule argument that parses is keyed by the text after the last dot of its
          // parameter, so "Module.Rule.amount" gives "amount" and a name without a dot gives an
          // empty key. Arguments with null or empty text are dropped.
          parseExpression(mapping.argument) map { (_, StringUtils.substringAfterLast(mapping.parameter, ".")) } map { case (expression, parameterName) => {            
            parameterName -> expression
          }}
        }
        // parseExpression("") is always None, so a rule split carries a null expression and relies
        // on the rule name and its mappings.
        new GatewayAction(this.component, condition, parseExpression("").orNull, microflowName, parameterMappings.toMap)
      }
      case condition: ModelExpressionSplitCondition => {
        // Expression splits carry only the parsed expression, with a null rule name and no
        // mappings.
        new GatewayAction(this.component, condition, parseExpression(condition.expression).orNull, null, Map.empty)
      }
      case condition => {
        throw new DravivoRuntimeException("Unexpected split condition '" + condition.getClass().getName() + "'")
      }
    }
    // Both kinds of exclusive split get the model's error handling and caption after construction.
    retVal.initialize(split.errorHandlingType, split.caption)
    retVal
  }

  private def createGatewayAction(split: ModelInheritanceSplit): MicroflowAction = {
    val retVal = new InheritanceSplitAction(split.splitVariableName)
    // Inheritance splits always use rollback error handling and get no caption.
    retVal.initialize(ModelErrorHandlingType.ROLLBACK)
    retVal
  }

  private def createLoopedNestedMicroflowAction(activity: ModelLoopedActivity, name: String): MicroflowAction = {
    // For microflow "Order" and activity id "42" the name is "Order.nested.42". The structure is
    // built and stored with the engine before the loop source is checked, so an unsupported loop
    // type still leaves it registered.
    val microflowStructureName = name + ".nested." + activity.id
    val microflowStructure = microflowEngine.getMicroflowStructureFactory.createMicroflowStructure(microflowStructureName, activity.objectCollection)
    microflowEngine.putMicroflowStructure(microflowStructureName, microflowStructure)
    val retVal = activity.loopSource match {
      case iterableList: ModelIterableList => {
        createListLoopAction(microflowStructure, iterableList)
      }
      case whileCondition: ModelWhileLoopCondition => {
        createWhileLoopAction(microflowStructure, whileCondition)
      }
      case _ =>  {
        throw new DravivoRuntimeException("Unexpected loop type")
      }
    }
    // Only error handling is set here, so loop actions get no caption.
    retVal.initialize(activity.errorHandlingType)
    retVal
  }

  private def createListLoopAction(microflowStructure: MicroflowStructure, iterableList: ModelIterableList): MicroflowAction = {
    new ListLoopMicroflowAction(this.component, microflowStructure, iterableList.variableName, iterableList.listVariableName)
  }

  private def createWhileLoopAction(microflowStructure: MicroflowStructure, loopCondition: ModelWhileLoopCondition): MicroflowAction = {
    // A null or empty while expression passes null as the loop condition.
    new WhileLoopMicroflowAction(this.component, microflowStructure, parseExpression(loopCondition.whileExpression).orNull)
  }

}
