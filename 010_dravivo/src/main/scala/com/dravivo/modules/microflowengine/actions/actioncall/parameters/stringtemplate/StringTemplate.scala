/*
 * Holds template text with ordered parameters. `toString` formats the text with the parameter
 * values, and `replacePlaceholders` rewrites each `{n}` placeholder through a callback.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters.stringtemplate

import java.util.function.BiFunction

import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.systemwideinterfaces.javaactions.parameters.IStringTemplate
import com.dravivo.systemwideinterfaces.javaactions.parameters.ITemplateParameter

import scala.util.matching.Regex

class StringTemplate(templateText: String, parameters: Seq[ITemplateParameter])
  extends IStringTemplate {

  override def toString: String = {

    import scala.jdk.CollectionConverters._
    val parameterValues = parameters.map(p => p.getValue)
    // With None in front, the first parameter value sits at array index 1.
    MicroflowUtil.formatMessage(this.templateText, (None +: parameterValues).asJava.toArray)
  }

  override def getParameters(): java.util.List[ITemplateParameter] = {
    import scala.jdk.CollectionConverters._
    parameters.asJava
  }

  override def getTemplate(): String = templateText

  override def replacePlaceholders(replacer: BiFunction[String, Integer, String]): String = {
    // A placeholder counts only after an even run of braces; for example, in `{{{1}` the `{{` is
    // kept and `{1}` goes to the replacer with index 1, while `{{1}` is left alone.
    val PLACEHOLDERS: Regex = """(?<!\{)(?<braces>(?:\{\{)*)(?<placeholder>\{(?<index>\d+)\})""".r
    PLACEHOLDERS.replaceAllIn(
      getTemplate(),
      m => Regex.quoteReplacement(m.group("braces") + replacer(m.group("placeholder"), m.group("index").toInt))
    )
  }

}
