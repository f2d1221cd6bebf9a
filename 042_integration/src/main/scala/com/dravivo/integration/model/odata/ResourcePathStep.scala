/*
 * One named path segment plus how navigation continues from it; EmptyExp can fill the navigation
 * slot.
 */
package com.dravivo.integration.model.odata

case class ResourcePathStep(name: String, collectionNavigation: CollectionNavigation)
    extends Expression
