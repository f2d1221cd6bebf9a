package com.dravivo.webui.actions.client.ota

import java.nio.file.Files

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.actions.client.{ClientAction2, NativeInfo}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ResultSerializer
import org.json.JSONObject
import spray.json._

import scala.util.control.NonFatal

/**
 * Tells a native app which over-the-air update is deployed: the manifest in model/ota.json under
 * the base path. An app built for another native binary version, a missing or unreadable
 * manifest all give "otaManifest": null.
 */
class GetOTAInfoAction(webUI: WebUI) extends ClientAction2 {

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    val params = Option(jsonRequest.optJSONObject("params"))
    val binaryVersion = params.map(_.optInt("nativeBinaryVersion", NativeInfo.NATIVE_BINARY_VERSION)).getOrElse(NativeInfo.NATIVE_BINARY_VERSION)
    val manifestPath = webUI.getRuntime.getConfiguration.getBasePath.toPath.resolve("model").resolve("ota.json")
    val manifest: JsValue =
      if (binaryVersion != webUI.getNativeBinaryVersion || !Files.exists(manifestPath)) JsNull
      else try new String(Files.readAllBytes(manifestPath), "UTF-8").parseJson catch {
        case NonFatal(e) =>
          webUI.getLogger.error(s"Could not read $manifestPath", e)
          JsNull
      }
    response.setStatus(200)
    resultWriter.generateJsResult(JsObject("otaManifest" -> manifest))
  }
}
