package com.dravivo.integration.model.odata

/**
  * select       = "$select" EQ selectList
  * selectList   = selectionItem *(COMMA selectionItem)
  * selectItem   = STAR / allOperationsInSchema / qualifiedName
  */
case class Select(selectClause: Seq[SelectItem]) extends Expression
