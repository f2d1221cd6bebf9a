/*
 * Extends conditionally visible widgets with an entity, given as a String, which each implementer
 * must supply.
 */
package com.dravivo.webui.model.forms

trait ModelEntityWidget extends ModelConditionallyVisibleWidget {
  def entity: String
}
