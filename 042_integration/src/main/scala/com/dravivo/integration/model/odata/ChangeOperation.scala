/*
 * Describes change requests that carry a JSON body: Patch addresses an existing resource by its
 * key, while Post carries no key.
 */
package com.dravivo.integration.model.odata

import spray.json.JsValue

trait ChangeOperation

/**
 * Sealed, so Patch and Post are the only subtypes.
 */
sealed trait ChangeOperationWithBody extends ChangeOperation {
  val body: JsValue
  val preferReturn: PreferReturn
  val supportsSettingKey: Boolean
}

case class Patch(resourceKey: ResourceKey, body: JsValue, preferReturn: PreferReturn) extends ChangeOperationWithBody {
  val supportsSettingKey = false
}

case class Post(body: JsValue, preferReturn: PreferReturn) extends ChangeOperationWithBody {
  val supportsSettingKey = true
}
