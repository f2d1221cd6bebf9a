/*
 * Keeps a template parameter's value and type, and returns both unchanged through the
 * `ITemplateParameter` getters.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters.stringtemplate

import com.dravivo.systemwideinterfaces.javaactions.parameters.{ITemplateParameter, TemplateParameterType}

class TemplateParameter(val value: Object, templateParameterType: TemplateParameterType) extends ITemplateParameter {

  override def getValue: Object = value

  override def getParameterType: TemplateParameterType = templateParameterType

}
