/*
 * Contract for a control-bar search field; implementations supply its texts, type, date format and
 * default value.
 */
package com.dravivo.webui.model.forms

import com.dravivo.model.texts.ModelText

trait ModelSearchField extends ModelControlBarItem {
  def caption: ModelText
  def placeholder: ModelText
  def customDateFormat: String
  def `type`: ModelSearchFieldType
  def defaultValue: String
}
