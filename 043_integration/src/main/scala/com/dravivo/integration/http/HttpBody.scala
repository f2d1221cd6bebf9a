/*
 * Turns a REST call's request handling into a function that builds the HTTP body for a given
 * microflow run. The body can be a text template filled with evaluated arguments, a file
 * document's content, an exported mapping, or a multipart form. The handling is matched once, and
 * the returned function evaluates its expressions against each microflow it receives. A handling
 * of any other kind gives no body.
 */
package com.dravivo.integration.http

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.{ModelBinaryRequestHandling, ModelContentType, ModelCustomRequestHandling, ModelFormDataRequestHandling, ModelMappingRequestHandling}
import com.dravivo.integration.model.rest.ModelRequestHandling
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow
import org.apache.http.HttpEntity
import org.apache.http.entity.{ByteArrayEntity, InputStreamEntity, StringEntity}

/** The body of an outgoing REST call, with the content type it sets (if any). */
case class HttpBody(toEntity: HttpEntity, contentType: Option[String])

object HttpBody {
  /** Builds the body from the action's request handling; no body when the handling gives none. */
  def fromRequestHandling(handling: ModelRequestHandling, parser: ExpressionParser, integration: InternalIntegration): Microflow => Option[HttpBody] = {
    def eval(expression: String, microflow: Microflow): DravivoValue = MicroflowExpression(expression, parser).evaluate(Some(microflow))
    def fileContent(value: DravivoValue, microflow: Microflow) =
      DravivoValue.toObject(value).flatMap(o => Option(integration.core.getFileDocumentContent(microflow.getContext, o)))
    handling match {
      case custom: ModelCustomRequestHandling => microflow =>
        // An argument that evaluates to an empty value becomes "".
        val arguments = custom.template.arguments.map(a => eval(a.expression, microflow).toOption.map(_.get().toString).getOrElse(""))
        // An empty string is put in front so that the arguments begin at position 1 of the array
        // passed to formatMessage. The text is sent as UTF-8 with no content type.
        Some(HttpBody(new StringEntity(MicroflowUtil.formatMessage(custom.template.text, ("" +: arguments).toArray[Object]), UTF_8), None))
      case binary: ModelBinaryRequestHandling => microflow =>
        // There is no body when the expression gives no object or the object has no content.
        fileContent(eval(binary.expression, microflow), microflow).map(stream => HttpBody(new InputStreamEntity(stream), None))
      case mapping: ModelMappingRequestHandling => microflow =>
        val value = microflow.getScope.getVariable(mapping.mappingArgumentVariableName)
        val bytes = integration.doExportToStream(microflow.getContext, mapping.mapping, value, shouldValidate = false, Some(mapping.contentType)).bytes
        // Only JSON is sent as application/json; every other mapping content type is sent as
        // text/xml.
        val contentType = if (mapping.contentType == ModelContentType.JSON) "application/json" else "text/xml"
        Some(HttpBody(new ByteArrayEntity(bytes), Some(contentType)))
      case formData: ModelFormDataRequestHandling => microflow =>
        // A random UUID serves as the boundary, so part contents are unlikely to contain it.
        val boundary = UUID.randomUUID().toString
        val out = new java.io.ByteArrayOutputStream
        formData.parts.foreach { part =>
          val value = eval(part.value, microflow)
          val file = fileContent(value, microflow)
          // A filename is added only when the value is an object whose file content exists, and it
          // is read from that object's Name member.
          val fileName = file.flatMap(_ => DravivoValue.toObject(value)).map(o => s"""; filename="${o.getValue[String](microflow.getContext, "Name")}"""").getOrElse("")
          out.write(s"--$boundary\r\nContent-Disposition: form-data; name=\"${part.key}\"$fileName\r\n\r\n".getBytes(UTF_8))
          // A file part copies the stream and closes it even if copying throws. Any other value is
          // written as its text, and an empty value as nothing.
          file.fold(out.write(value.toOption.map(_.get().toString).getOrElse("").getBytes(UTF_8)))(s => try s.transferTo(out) finally s.close())
          out.write("\r\n".getBytes(UTF_8))
        }
        // The closing delimiter is the boundary followed by "--".
        out.write(s"--$boundary--\r\n".getBytes(UTF_8))
        Some(HttpBody(new ByteArrayEntity(out.toByteArray), Some(s"multipart/form-data; boundary=$boundary")))
      case _ => _ => None
    }
  }
}
