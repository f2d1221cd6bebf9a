/*
 * Marker trait that makes URL segment kinds model elements; it adds no members.
 */
package com.dravivo.model.url

import com.dravivo.modelstorage.ModelElement

trait ModelUrlSegment extends ModelElement
