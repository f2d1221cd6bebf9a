/*
 * Marker trait with no members; percentage-amount inputs implement it.
 */
package com.dravivo.workflows.model.workflows

import com.dravivo.modelstorage._

trait ModelTargetUserInput
  extends ModelElement
