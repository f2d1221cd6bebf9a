/*
 * Shared contract of model members: exposed element name plus optional, nillable, key and writable
 * flags.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

trait ModelDataMember extends ModelElement {
  def exposedName: String

  def isOptional: Boolean

  def isNillable: Boolean

  def isKey : Boolean

  def isWritable: Boolean
}
