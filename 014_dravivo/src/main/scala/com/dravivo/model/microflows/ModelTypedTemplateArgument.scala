/*
 * Marks the model elements that can be arguments of a typed template.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

trait ModelTypedTemplateArgument extends ModelElement
