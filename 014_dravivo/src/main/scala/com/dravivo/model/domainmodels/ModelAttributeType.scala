/*
 * A member-less marker trait, used as the declared type of ModelAttribute's Type property.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.ModelElement

trait ModelAttributeType extends ModelElement
