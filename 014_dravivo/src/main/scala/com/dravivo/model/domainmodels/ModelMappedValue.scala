/*
 * Value type contract for mapped values: update and create permissions, plus a textual default.
 */
package com.dravivo.model.domainmodels

trait ModelMappedValue extends ModelValueType {
  def updatable: Boolean

  def creatable: Boolean

  def defaultValue: String
}
