package com.dravivo.integration.model

/** An association name qualified by its module, for example "Shop.Order_Customer". */
case class QualifiedAssociationName(qualifiedName: String) {
  override def toString: String = qualifiedName
}
