/*
 * Marker trait that declares no members beyond what ModelElement provides.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.ModelElement

trait ModelRequestHandling extends ModelElement
