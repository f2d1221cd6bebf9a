/*
 * Marker trait that groups the model elements used as split conditions.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelSplitCondition extends ModelElement
