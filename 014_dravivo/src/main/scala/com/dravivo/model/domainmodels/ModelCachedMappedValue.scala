/*
 * Marks a mapped value as cached, adding no members to ModelMappedValue.
 */
package com.dravivo.model.domainmodels

trait ModelCachedMappedValue extends ModelMappedValue
