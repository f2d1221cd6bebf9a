package com.dravivo.integration.model.odata

/**
  * %s"$entity/$$ref"
  * %s"$entity/$navigationProperty/$$ref"
  */
final case class NavigationExpressionContainer(exp: Expression) extends NavigationExpression
