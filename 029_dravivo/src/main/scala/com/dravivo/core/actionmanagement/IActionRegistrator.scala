/*
 * Takes Java action classes to register and a notice that a bundle component loaded.
 */
package com.dravivo.core.actionmanagement

import com.dravivo.systemwideinterfaces.core.UserAction

trait IActionRegistrator {
  def registerUserAction(userActionClass: Class[_ <: UserAction[_ <: AnyRef]]): Unit

  def bundleComponentLoaded(): Unit
}
