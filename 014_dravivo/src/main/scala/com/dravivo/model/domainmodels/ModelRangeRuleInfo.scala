/*
 * Holds a range rule's settings (range type, use-min and use-max flags, min and max values, min
 * and max attributes) with a companion factory that fills them from a ModelData record.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{ModelData, LazyContainer, ModelProperty}
import java.util.UUID

case class ModelRangeRuleInfo(id: UUID, @ModelProperty(name = "TypeOfRange") typeOfRange: ModelRangeType, @ModelProperty(name = "UseMinValue") useMinValue: Boolean, @ModelProperty(name = "UseMaxValue") useMaxValue: Boolean, @ModelProperty(name = "MinValue") minValue: String, @ModelProperty(name = "MaxValue") maxValue: String, @ModelProperty(name = "MinAttribute") minAttribute: String, @ModelProperty(name = "MaxAttribute") maxAttribute: String, container: LazyContainer) extends ModelRuleInfo {
}

object ModelRangeRuleInfo {
  /**
   * Reads the eight annotated fields from data by their ModelProperty names, in declaration order;
   * id and container are passed through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRangeRuleInfo = {
    new ModelRangeRuleInfo(id, data("TypeOfRange"), data("UseMinValue"), data("UseMaxValue"), data("MinValue"), data("MaxValue"), data("MinAttribute"), data("MaxAttribute"), container)
  }
}
