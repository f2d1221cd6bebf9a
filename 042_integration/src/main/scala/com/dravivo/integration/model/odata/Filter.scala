package com.dravivo.integration.model.odata

/**
  * GET [ServiceRoot]/[EntitySet]/?$filter=[BooleanExpression]
  */
case class Filter(expression: Expression) extends Expression
