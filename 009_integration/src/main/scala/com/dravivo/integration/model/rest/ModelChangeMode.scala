/*
 * Marker trait adding nothing to ModelElement, shared by the change-mode case classes.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage._

trait ModelChangeMode extends ModelElement
