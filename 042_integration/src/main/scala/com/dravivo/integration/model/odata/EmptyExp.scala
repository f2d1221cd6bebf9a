/*
 * A singleton that is both an Expression and a CollectionNavigation, so one shared value can fill
 * either slot.
 */
package com.dravivo.integration.model.odata

case object EmptyExp extends Expression with CollectionNavigation
