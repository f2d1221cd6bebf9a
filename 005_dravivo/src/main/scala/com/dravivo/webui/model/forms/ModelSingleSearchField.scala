/*
 * Narrows a search field to a single attribute path compared with one operator.
 */
package com.dravivo.webui.model.forms

trait ModelSingleSearchField extends ModelSearchField {
  def attributePath: String
  def operator: ModelSearchFieldOperator
}
