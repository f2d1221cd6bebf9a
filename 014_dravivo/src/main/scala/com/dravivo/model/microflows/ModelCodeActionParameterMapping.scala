/*
 * Marker trait, declaring no members, grouping code action parameter mappings as model elements.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelCodeActionParameterMapping extends ModelElement
