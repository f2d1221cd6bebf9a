/*
 * Wraps one published enumeration value, computing its name once from the model's enumerationValue
 * via splitTakeLast on '.'.
 */
package com.dravivo.integration.model.odata

import com.dravivo.integration.model.rest.ModelPublishedODataEnumerationValue
import com.dravivo.integration.util.StringUtil._

case class PublishedODataEnumerationValue(model: ModelPublishedODataEnumerationValue) {

  val name: String = model.enumerationValue.splitTakeLast('.')

}
