/*
 * Marker trait, declaring no members, grouping code action parameter values as model elements.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelCodeActionParameterValue extends ModelElement
