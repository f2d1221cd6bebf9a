/*
 * Looks up a context's i18n processor and translates system text keys with arguments.
 */
package com.dravivo.util

import com.dravivo.basis.action.Context
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.systemwideinterfaces.core.IContext

object I18NUtil {
  def getI18Processor(context: IContext): I18NProcessor =
    context.asInstanceOf[Context].getSession.getComponent.i18nModule

  def translateMessage(i18nModule: I18NProcessor, context: IContext, key: String, args: Any*): String =
    // A null is placed ahead of the caller's args, so the processor receives the args shifted one
    // position along.
    i18nModule.getInternationalizedStringForSystemText(context, key, Seq(null) ++ args: _*)
}
