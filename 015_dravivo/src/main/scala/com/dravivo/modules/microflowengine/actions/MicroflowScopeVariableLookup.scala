package com.dravivo.modules.microflowengine.actions

import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.LanguageParserUtil.VariableLookup
import com.dravivo.modules.microflowengine.microflow.Scope

/** Looks up the variables of an XPath constraint in the scope of a running microflow. */
class MicroflowScopeVariableLookup(scope: Scope) extends VariableLookup {
  override def getVariable(name: String): Option[DravivoValue] = scope.getVariable(name)
}
