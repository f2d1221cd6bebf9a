package com.dravivo.basis.objectmanagement

import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.basis.action.Context

/**
 * The conversion casts, so an IContext that is not a Context at runtime throws ClassCastException.
 */
package object member {

  /**
   * Implicit conversion that activates whenever a Context is required but an IContext is given.
   * The given IContext is cast to Context, so it has to be a Context at runtime.
   */
  implicit def toContext(c:IContext): Context = c.asInstanceOf[Context]
}
