/*
 * Runs an import mapping on a document and gives the objects it creates as the value to store. The
 * variable overload turns a string or a file document into a stream, runs the stream overload on
 * it, and closes the stream afterwards. Any other variable content gives a Failure. The stream
 * overload can validate XML against the mapping's schema, picks the JSON or XML importer by
 * content type, and shapes the result by the target variable's type.
 */
package com.dravivo.integration.actions

import java.io.InputStream

import com.dravivo.basis.value.{DravivoValue, EmptyValue, ListValue, ObjectValue, StringValue}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.importer.json.JsonImporter
import com.dravivo.integration.importer.xml.XmlImporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.{ModelContentType, ModelResultHandling}
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.xml.XmlValidator
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.util.{Try, Using}

/** Runs the import mapping call of a result handling and gives the value to store, if any. */
object ImportMappingResult {

  /** Imports the string or file document held by the named variable. */
  def apply(integration: InternalIntegration, microflow: Microflow, variableName: String, resultHandling: ModelResultHandling, validate: Boolean): Try[Option[DravivoValue]] =
    Try {
      // The surrounding Try turns an unsupported variable into a Failure. Using.resource then
      // closes the stream whether the import succeeds or throws.
      microflow.getScope.getVariable(variableName) match {
        case Some(s: StringValue) => s.value.toInputStream
        case Some(o: ObjectValue) => integration.core.getFileDocumentContent(microflow.getContext, o.value)
        case _ => throw new IllegalArgumentException(s"Variable '$variableName' holds no text or file document to import")
      }
    }.flatMap(stream => Using.resource(stream)(apply(integration, microflow, _, resultHandling, validate)))

  def apply(integration: InternalIntegration, microflow: Microflow, stream: InputStream, resultHandling: ModelResultHandling, validate: Boolean): Try[Option[DravivoValue]] = {
    val call = resultHandling.importMappingCall
    val context = microflow.getContext
    Try {
      val mapping = integration.model.importMappings(call.mapping)
      // A null or empty argument name counts as none; with no name, or no such variable, the
      // parameter holds EmptyValue.
      val parameterName = Option(call.mappingArgumentVariableName).filterNot(_.isEmpty)
      val parameter = ImportParameter(mapping, parameterName.flatMap(microflow.getScope.getVariable).getOrElse(EmptyValue))
      val input =
        if (validate && call.contentType == ModelContentType.XML && !mapping.xmlSchema.isNullOrEmpty) {
          // Validation reads the whole stream into text, so the import continues from the returned
          // stream instead of the consumed original.
          val (xml, copy) = stream.mkStringWithStream
          // get rethrows a validation error, and the surrounding Try turns it into a Failure
          // before any import runs.
          XmlValidator.validate(xml, integration.model.xmlSchemaEntries(mapping.xmlSchema)).get
          copy
        } else stream
      // Every content type other than JSON goes to the XML importer.
      val objects = call.contentType match {
        case ModelContentType.JSON => new JsonImporter(integration, context).importStream(input, parameter).get
        case _ => new XmlImporter(integration, context).importStream(input, parameter).get
      }
      // The import runs even when nothing is stored. A list variable receives all the objects; a
      // single-object variable receives the first one, or None when none were created.
      if (!resultHandling.storeInVariable) None
      else if (integration.core.createDataType(resultHandling.variableType).isList) Some(ListValue(objects))
      else objects.headOption.map(ObjectValue.of(_))
    }
  }
}
