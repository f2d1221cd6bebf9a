/*
 * Declares a marker trait with no members of its own, extending ModelElement.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelLoopSource extends ModelElement
