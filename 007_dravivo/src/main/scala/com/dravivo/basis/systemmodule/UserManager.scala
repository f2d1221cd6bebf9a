/*
 * Resolves the language that applies to a given context.
 */
package com.dravivo.basis.systemmodule

import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage}

trait UserManager {

  def getLanguage(context: IContext): ILanguage

}
