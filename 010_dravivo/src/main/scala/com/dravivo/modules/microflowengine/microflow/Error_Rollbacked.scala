/*
 * Declares Error_Rollbacked as one shared CustomReturnType value that can be matched as a case
 * object.
 */
package com.dravivo.modules.microflowengine.microflow

case object Error_Rollbacked extends CustomReturnType {
  /**
   * Returns the singleton itself, so no new object is created.
   */
  def instance = this
}
