/*
 * Status code 2, whose message says the orphan file admin action is not enabled in settings.
 */
package com.dravivo.basis.action.admin

private[admin] case object NotSupportedCustomSettingMissing extends ActionStatus {

  override val code: Int = 2
  override val message: String = "Orphan file admin action not enabled in settings."

}
