/*
 * Marker trait that puts integer-like attribute types under the numeric attribute type hierarchy.
 */
package com.dravivo.model.domainmodels

trait ModelIntegerAttributeTypeBase extends ModelNumericAttributeTypeBase {
}
