/*
 * Status code 3, whose message says orphan file clean up works only on the local file system.
 */
package com.dravivo.basis.action.admin

private[admin] case object NotSupportedNotLocalFileSystem extends ActionStatus {

  override val code: Int = 3
  override val message: String = "Orphan files clean up is only supported for local file system."

}
