/*
 * Wraps a published enumeration model with its namespace; the companion apply converts each model
 * value into a value wrapper, kept as a Vector.
 */
package com.dravivo.integration.model.odata

import com.dravivo.integration.model.rest.ModelPublishedODataEnumeration

object PublishedODataEnumeration {

  def apply(model: ModelPublishedODataEnumeration, namespace: String): PublishedODataEnumeration =
    PublishedODataEnumeration(
      model = model,
      values = model.values.map(PublishedODataEnumerationValue).toVector,
      namespace = namespace
    )

}

case class PublishedODataEnumeration(
  model: ModelPublishedODataEnumeration,
  values: Vector[PublishedODataEnumerationValue],
  namespace: String
) {

  /**
   * Namespace "NS" with exposed name "Color" gives "NS.Color".
   */
  val qualifiedExposedName: String = namespace + "." + model.exposedName

}
