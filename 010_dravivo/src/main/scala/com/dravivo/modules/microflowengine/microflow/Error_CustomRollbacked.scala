/*
 * Declares a single CustomReturnType value that also exposes itself through a method.
 */
package com.dravivo.modules.microflowengine.microflow

case object Error_CustomRollbacked extends CustomReturnType {
  /**
   * Returns this same object, so every call yields the one shared instance.
   */
  def instance = this
}
