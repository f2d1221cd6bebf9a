/*
 * Marks numeric attribute types as ModelAttributeType subtypes, adding no members.
 */
package com.dravivo.model.domainmodels

trait ModelNumericAttributeTypeBase extends ModelAttributeType
