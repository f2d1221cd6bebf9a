/*
 * Marker trait grouping workflow operations as model elements.
 */
package com.dravivo.workflows.model.microflows

import com.dravivo.modelstorage.ModelElement

trait ModelWorkflowOperation extends ModelElement
