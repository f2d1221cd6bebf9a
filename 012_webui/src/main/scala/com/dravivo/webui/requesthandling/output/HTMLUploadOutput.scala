/*
 * Wraps an upload's JSON reply in an HTML page: writeStart opens html, body and a textarea, then
 * writeException or writeUploadSuccessful writes a JSON object into it, and writeEnd closes the
 * tags and the writer. The content type and UTF-8 encoding are set when HTMLUploadOutput is built,
 * before any method asks for the writer. Because writeEnd closes the writer, it has to be the last
 * call.
 */
package com.dravivo.webui.requesthandling.output

import com.fasterxml.jackson.core.JsonFactory
import com.dravivo.core.internal.ICore
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.webui.jsonserialization.{JsonHtmlCharacterEscapes, OutgoingState}
import com.dravivo.webui.requesthandling.ClientContext
import org.apache.commons.lang3.StringUtils

class HTMLUploadOutputFactory(core:ICore) extends UploadOutputFactory {
  override def createWriter(response: IMxRuntimeResponse): UploadOutput = {
    new HTMLUploadOutput(core,response)
  }
}

private class HTMLUploadOutput(core: ICore,response: IMxRuntimeResponse) extends UploadOutput {
  response.setContentType("text/html")
  response.setCharacterEncoding("UTF-8")

  override def writeStart(): Unit = {
    val writer = response.getWriter
    writer.write("<html>")
    val domain = core.getConfiguration.getIFrameUploadDomain
    // isNotEmpty is false for both null and "", so the script element is left out unless a domain
    // is configured.
    if (StringUtils.isNotEmpty(domain)) {
      writer.write("<script>document.domain='" + domain + "';</script>")
    }
    writer.write("<body>")
    writer.write("<textarea>")
  }
  override def writeEnd(): Unit = {
    val writer = response.getWriter
    writer.write("</textarea>")
    writer.write("</body>")
    writer.write("</html>")
    writer.close()
  }

  override def writeException(context: ClientContext, message: String, errorCode: Int): Unit = {
    val generator = new JsonFactory().createGenerator(response.getWriter)
    // The escapes are set before the first field, so every string written after this point goes
    // through JsonHtmlCharacterEscapes.
    generator.setCharacterEscapes(new JsonHtmlCharacterEscapes)

    //result should be object
    generator.writeStartObject()
    //write type:exception
    generator.writeFieldName("type")
    generator.writeString("exception")
    //write description: error message
    generator.writeFieldName("description")
    generator.writeString(message)
    //write result: error code
    generator.writeFieldName("result")
    generator.writeNumber(errorCode)
    //result end as object
    generator.writeEndObject()
    // The generator is flushed rather than closed because closing it would by default also close
    // the response writer, and writeEnd still has to append the closing tags.
    generator.flush()
  }

  override def writeUploadSuccessful(context: ClientContext, state: OutgoingState): Unit = {
    val generator = new JsonFactory().createGenerator(response.getWriter)
    generator.setCharacterEscapes(new JsonHtmlCharacterEscapes)
    //result should be object
    generator.writeStartObject()
    // The state argument is not used, so success is reported as an empty object, {}.
    generator.writeEndObject()
    generator.flush()
  }
}
