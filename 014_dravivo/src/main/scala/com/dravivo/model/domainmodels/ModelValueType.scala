/*
 * Marker trait for value types as model elements; it adds no members of its own.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.ModelElement

trait ModelValueType extends ModelElement
