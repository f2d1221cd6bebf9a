/*
 * Makes decimal attribute types a kind of numeric attribute type, adding no members.
 */
package com.dravivo.model.domainmodels

trait ModelDecimalAttributeTypeBase extends ModelNumericAttributeTypeBase
