/*
 * Turns a web service response into the value a microflow call action stores as its result. The
 * first apply picks the stream to read: when the result handling names an import mapping whose XML
 * schema is non-empty, it reads the body response inside Using.resource, and otherwise it reads
 * the response's plain content. Both branches then call the second apply. That overload takes
 * exactly one path: an import mapping call goes to ImportMappingResult, storeInVariable parses the
 * content by result type, and anything else gives Success(None).
 */
package com.dravivo.integration.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.microflows.{ModelImportMappingCall, ModelResultHandling}
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.webservices.call.WebserviceResponse
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import java.io.InputStream
import scala.util.{Failure, Success, Try, Using}

object ServiceCallResult {

  def apply(integration: InternalIntegration,
            microflow: Microflow,
            resultHandling: ModelResultHandling,
            httpResponseObject: Option[IDravivoObject],
            webserviceResponse: WebserviceResponse
           ): Try[Option[DravivoValue]] = {

    // Gives None when the result handling has no import mapping call, so the schema check below is
    // false and the plain content is used.
    val xmlImportMapping: Option[ModelImportMapping] = importMapping(resultHandling, integration)

    // XML import mappings read the body response, which has to be closed afterwards
    if (xmlImportMapping.exists(!_.xmlSchema.isNullOrEmpty)) {
      Using.resource(webserviceResponse.bodyResponse) { bodyResponse =>
        ServiceCallResult(integration, microflow, resultHandling, httpResponseObject, bodyResponse.content)
      }
    } else {
      ServiceCallResult(integration, microflow, resultHandling, httpResponseObject, webserviceResponse.content)
    }

  }

  private def importMapping(resultHandling: ModelResultHandling, integration: InternalIntegration): Option[ModelImportMapping] = {
    // Option(...) turns a null import mapping call into None, and the mapping is then looked up by
    // its name in the model's import mappings.
    Option(resultHandling.importMappingCall).map { importMappingCall: ModelImportMappingCall =>
      integration.model.importMappings(importMappingCall.mapping)
    }
  }

  def apply(integration: InternalIntegration,
            microflow: Microflow,
            resultHandling: ModelResultHandling,
            httpResponseObject: Option[IDravivoObject],
            content: Option[InputStream]
           ): Try[Option[DravivoValue]] = {

    val core = integration.core
    val context = microflow.getContext

    // The result type decides which branch parseResponse takes.
    val resultType = core.createDataType(resultHandling.variableType)
    val maybeImportMappingCall = Option(resultHandling.importMappingCall)

    // Because the whole for-comprehension sits inside Try, None content gives Success(None), and
    // any exception from instantiate, store or commit becomes a Failure.
    def createFileDocument(): Try[Option[DravivoValue]] = {
      Try(for {
        stream <- content
      } yield {
        val dravivoObject = core.instantiate(context, resultType.getObjectType)
        dravivoObject.setValue(context, SystemModuleConstants.FILE_DOCUMENT_NAME, resultHandling.outputVariableName)
        core.storeFileDocumentContent(context, dravivoObject, stream)
        core.commit(context, dravivoObject)
        ObjectValue.of(dravivoObject)
      })
    }

    def parseResponse(): Try[Option[DravivoValue]] = {
      // Order matters: a FileDocument subtype is tested first, then HttpResponse, and every other
      // type falls through to string conversion.
      if (resultType.isDravivoObject && core.isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, resultType.getObjectType)) {
        createFileDocument()
      } else if (resultType.getObjectType == SystemModuleConstants.HTTP_RESPONSE) {
        // Returns the HTTP response object passed in by the caller, not the body, and gives None
        // when the caller has none.
        Success(httpResponseObject.map(ObjectValue.of(_)))
      } else {
        // Reads the whole stream into one string; when content is None, None is passed on to the
        // conversion.
        DravivoValueUtil.fromString(content.map(_.mkString), resultType)
      }
    }

    def importResponse(): Try[Option[DravivoValue]] = {
      content match {
        case Some(stream) => ImportMappingResult(integration, microflow, stream, resultHandling, false)
        // Missing content is an error here, whereas parseResponse treats it as an empty result.
        case None => Failure(new IllegalStateException("No content was received in response"))
      }
    }

    // An import mapping call takes precedence over storeInVariable.
    if (maybeImportMappingCall.isDefined) {
      importResponse()
    } else if (resultHandling.storeInVariable) {
      parseResponse()
    } else {
      Success(None)
    }

  }
}
