/*
 * Implicitly casts any IContext to Context; non-Context instances throw ClassCastException.
 */
package com.dravivo.basis

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.IContext

package object actionmanagement {
  implicit def toContext(c: IContext): Context = c.asInstanceOf[Context]
}
