/*
 * Monitors arbitrary code with a caller-given context and name, and the execution type defaults to
 * CUSTOM.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.systemwideinterfaces.core.IContext

class CustomMonitoredAction[R](override val monitorContext: IContext, override val monitorActionName: String,
                               override val executionType: IContext.ExecutionType = IContext.ExecutionType.CUSTOM) extends IMonitoredAction[R]
