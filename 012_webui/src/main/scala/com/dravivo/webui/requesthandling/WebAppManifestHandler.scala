/*
 * Answers manifest requests by choosing a navigation profile from the device type and the optional
 * "profile" parameter, and writing a JSON manifest whose names come from that profile's translated
 * app title. A profile without progressive web app settings gets 404.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.internal.{NavigationProfileSelector, WebUI}
import com.dravivo.webui.model.navigation.ModelNavigationProfile
import spray.json._

/**
 * Serves the web app manifest of the profile the device gets (or the one named by the "profile"
 * parameter). A profile without progressive web app settings has no manifest: 404.
 */
class WebAppManifestHandler(component: LocalComponent, webUI: WebUI) extends RequestHandler {

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    // A missing User-Agent is read as an empty string.
    val deviceType = webUI.getDeviceType(Option(request.getHeader("User-Agent")).getOrElse(""))
    val requested = Option(request.getParameter("profile")).getOrElse("")
    // Only the second element of the selection is used; any result that is not a profile with
    // progressive web app settings ends in 404.
    NavigationProfileSelector(webUI.getNavigation.profiles).select(deviceType, requested, isOffline = false)._2 match {
      case profile: ModelNavigationProfile if profile.progressiveWebAppSettings.isDefined =>
        // The title is translated into the model's default language, not the request's.
        val title = component.core.getInternationalizedString(webUI.getModelStore.defaultLanguage, profile.appTitle.id.toString)
        val manifest = JsObject(
          "name" -> JsString(title),
          "short_name" -> JsString(title),
          "start_url" -> JsString(if (requested.isEmpty) "./" else s"./?profile=$requested"),
          "scope" -> JsString("./"),
          "display" -> JsString("standalone")
        )
        response.setContentType("application/manifest+json")
        response.setCharacterEncoding("UTF-8")
        response.getWriter.write(manifest.compactPrint)
      case _ =>
        response.setStatus(404)
    }
  }
}
