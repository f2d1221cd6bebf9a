/*
 * Message carrying the caller's context and the thunk a Worker runs.
 */
package com.dravivo.basis.session

import com.dravivo.systemwideinterfaces.core.IContext

case class ExecuteAction[R](context: IContext, execute: () => R)
