/*
 * Lets any `IContext` be used where a `Context` is expected, by cast, which fails for other
 * implementations.
 */
package com.dravivo.modules.microflowengine.actions

import scala.language.implicitConversions

import com.dravivo.basis.action.Context
import com.dravivo.systemwideinterfaces.core.IContext

package object mxobject {

  implicit def toContext(c: IContext): Context =
    c.asInstanceOf[Context]

  // Client refresh is disabled during system sessions.
  def ignoreRefreshInClient(context: Context): Boolean = context.getSession.isSystemSession

}
