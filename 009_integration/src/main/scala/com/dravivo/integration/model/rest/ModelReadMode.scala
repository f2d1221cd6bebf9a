/*
 * Marker trait that adds no members to ModelElement; ModelReadSource extends it.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.ModelElement

trait ModelReadMode extends ModelElement
