/*
 * Answers a client info request with status 200 and a JSON object built from the project model,
 * the navigation document, the web UI configuration and the runtime configuration. Whether native
 * navigation profiles exist and whether the runtime is in development mode decide which fields are
 * filled or null.
 */
package com.dravivo.webui.actions.client.offline

import spray.json._

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.actions.client.ClientAction2
import com.dravivo.webui.internal.{NavigationProfiles, WebUI}
import com.dravivo.webui.jsonserialization.ResultSerializer

class InfoAction(val webUI: WebUI) extends ClientAction2 {
  import spray.json.DefaultJsonProtocol._

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    val model = webUI.getModelStore.getProject
    // Only the native profiles are used below. When this list is empty, packagerPort and
    // nativeBinaryVersion are both null.
    val nativeNavigationProfiles = NavigationProfiles.navigationDocumentToExtended(webUI.getNavigation).getNativeProfiles
    val nativePackagerPort = webUI.getConfiguration.nativePackagerPort
    // In development mode, nativeDependencies lists each dependency with its version, and
    // packagerPort is filled if native profiles exist. Outside development mode both fields are
    // null.
    val inDevelopment = webUI.getRuntime.getConfiguration.isInDevelopment

    response.setStatus(200)

    resultWriter.generateJsResult(JsObject(
      "cachebust" -> model.deploymentID.toJson,
      "packagerPort" -> (if (inDevelopment && !nativeNavigationProfiles.isEmpty()) nativePackagerPort.toJson else JsNull),
      "nativeBinaryVersion" -> (if (!nativeNavigationProfiles.isEmpty())
        3.toJson
      else
        JsNull
      ),
      "nativeDependencies" -> (if (inDevelopment) JsObject(webUI.getNativeDependencies.map(x => x.dependency -> JsString(x.version)).toMap) else JsNull)
    ))
  }
}
