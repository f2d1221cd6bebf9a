/*
 * Bundles an IContext with the raw argument array passed to an action.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.systemwideinterfaces.core.IContext

case class UserActionParameters(context: IContext, parameters : Array[AnyRef])
