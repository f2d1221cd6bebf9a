/*
 * Adds blocking and invalidation hooks to the runtime request interface.
 */
package com.dravivo.m2ee.api

import com.dravivo.systemwideinterfaces.core.IContext

trait MxRuntimeRequest extends IMxRuntimeRequest {
  def shouldBeBlocked: Boolean
  def markAsInvalid(context: IContext): Unit
}
