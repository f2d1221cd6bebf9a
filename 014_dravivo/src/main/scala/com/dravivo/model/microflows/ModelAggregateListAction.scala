package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * Builds the action from stored ModelData, while the case-class constructor still takes values
 * directly. Attribute, Expression and ReduceInitialValueExpression are read into Option fields, so
 * they may be absent; the other keys fill non-optional fields.
 */
object ModelAggregateListAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelAggregateListAction(
    id = id,
    inputListVariableName = data("AggregateVariableName"),
    attribute = data("Attribute"),
    expression = data("Expression"),
    useExpression = data("UseExpression"),
    aggregateFunction = data("AggregateFunction"),
    outputVariableName = data("VariableName"),
    dataType = data("Type"),
    reduceInitialValueExpression = data("ReduceInitialValueExpression"),
    errorHandlingType = data("ErrorHandlingType"),
    container = container)
}

/**
  * Aggregates a list variable.
  * The attribute and the list to aggregate are kept as names, not as references to the metamodel or to variables.
  *
  * @param inputListVariableName The name of the list variable to aggregate.
  * @param attribute The qualified name of the attribute of the entity.
  * @param expression The expression that is evaluated for each entry in the list.
  * @param aggregateFunction The aggregate to apply to the list.
  * @param outputVariableName The name of the variable to place the aggregated result in.
  * @param dataType The return type of the aggregated value.
  * @param reduceInitialValueExpression Initial value for the reduce function, specified as an expression.
  * @param errorHandlingType Represents the behavior in case of an erroneous outcome of an action in a microflow.
  */
case class ModelAggregateListAction(override val id: UUID,
                                    @ModelProperty(name = "AggregateVariableName") inputListVariableName: String,
                                    @ModelProperty(name = "Attribute") attribute: Option[String],
                                    @ModelProperty(name = "Expression") expression: Option[String],
                                    @ModelProperty(name = "UseExpression") useExpression: Boolean,
                                    @ModelProperty(name = "AggregateFunction") aggregateFunction: ModelAggregateFunctionEnum,
                                    @ModelProperty(name = "VariableName") outputVariableName: String,
                                    @ModelProperty(name = "Type") dataType: String,
                                    @ModelProperty(name = "ReduceInitialValueExpression") reduceInitialValueExpression: Option[String],
                                    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                    container: LazyContainer) extends ModelMicroflowAction
