/*
 * A marker type with no members of its own, extending ModelElement.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.ModelElement

trait ModelAssociationSource extends ModelElement
