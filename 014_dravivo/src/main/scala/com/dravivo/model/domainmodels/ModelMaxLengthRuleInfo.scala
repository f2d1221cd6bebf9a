/*
 * Rule info element holding a maximum length, which is read from stored model data.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelMaxLengthRuleInfo (id : UUID, @ModelProperty(name = "MaxLength") maxLength : Int, container : LazyContainer) extends ModelRuleInfo {
}

object ModelMaxLengthRuleInfo {
  def apply (id : UUID, container : LazyContainer, data : ModelData) = {
    new ModelMaxLengthRuleInfo(id, data[Int]("MaxLength"), container)
  }
}
