/*
 * Marker traits for data set sources and constraints; each constraint exposes a name.
 */
package com.dravivo.model.datasets

import com.dravivo.modelstorage.ModelElement

trait ModelDataSetSource extends ModelElement

trait ModelDataSetConstraint extends ModelElement {
  def name: String
}
