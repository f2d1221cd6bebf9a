/*
 * Marker trait: a range is a model element with no members of its own.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

trait ModelRange extends ModelElement
