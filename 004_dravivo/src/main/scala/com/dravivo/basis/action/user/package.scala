/*
 * Implicitly casts an IContext to Context; other implementations throw ClassCastException.
 */
package com.dravivo.basis.action

import com.dravivo.systemwideinterfaces.core.IContext

package object user {
  implicit def toContext(c: IContext): Context = c.asInstanceOf[Context]
}
