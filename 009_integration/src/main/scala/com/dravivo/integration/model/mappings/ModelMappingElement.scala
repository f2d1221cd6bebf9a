package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.ModelElement

trait ModelMappingElement extends ModelElement {
  def elementType: ModelElementType
  def jsonPath: String
  def xmlPath: String

  /**
   * Type cardinality (minimum number of occurrences for an element)
   *
   * @return Cardinality
   */
  def minOccurs: Int

  /**
   * Type cardinality (maximum number of occurrences for an element)
   *
   * @return Cardinality
   */
  def maxOccurs: Int

  def nillable: Boolean

  /**
   * isMany
   *
   * @return Multiple occurrences possible or not
   */
  def isMany: Boolean
}
