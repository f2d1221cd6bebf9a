/*
 * Creates a system context from the core, cast to the basis Context type.
 */
package com.dravivo.basis.state.internal

import com.dravivo.basis.action.Context
import com.dravivo.core.ICore

package object mxdb {

  def createContext(core:ICore): Context = {
    core.createSystemContext.asInstanceOf[Context]
  }
}
