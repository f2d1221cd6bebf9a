/*
 * Microflow action that sends a non-system client session to its home page. It picks the
 * navigation web profile whose kind equals the string stored under SessionProfileKey in the
 * request data. GoHome.go does the routing. For a web profile, it prefers the first role-based
 * home entry that matches a user role, opens that entry's page if one is set, and otherwise runs
 * its microflow. Native profiles are handled only when the caller asks for it.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.core.internal.ICore
import com.dravivo.microflows._
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.ActionUtil.{getOptionalPagePath, getPagePath}
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.WebUI.SessionProfileKey
import com.dravivo.webui.internal.NavigationProfiles.navigationDocumentToExtended
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.navigation.{
  ModelNativeNavigationProfile,
  ModelNavigationProfile,
  ModelNavigationProfileBase
}
import com.dravivo.webui.requesthandling.ClientContext

class ShowHomePageAction(webUI: WebUI) extends MicroflowAction {

  override def name: String = "ShowHomePage"

  override def execute(microflow: Microflow): Result = {
    microflow.getContext.asOptionOf[ClientContext].foreach { context =>
      handleShowHomePage(context, microflow)
    }

    Result.empty
  }

  private def handleShowHomePage(context: ClientContext, microflow: Microflow) {
    val session = context.getSession
    if (!session.isSystemSession) {
      val profileKind =
        context.getData.get(SessionProfileKey).asInstanceOf[String]
      import scala.jdk.CollectionConverters._
      // head throws NoSuchElementException when no web profile has the stored kind.
      val profile =
        webUI.getNavigation.getWebProfiles.asScala
          .filter(p => p.kind.stringValue == profileKind)
          .head
      GoHome.go(profile, context, webUI.getRuntime.getMainComponent.core, webUI)
    }
  }
}

object GoHome {

  def go(
      profile: ModelNavigationProfileBase,
      context: ClientContext,
      core: ICore,
      webUI: WebUI,
      handleNativeHomePage: Boolean = false
  ) {
    profile match {
      case profile: ModelNavigationProfile =>
        // The first entry in list order whose userRole is among the session's role names wins. If
        // none matches, both page and microflow fall back to profile.homePage, and empty names are
        // then treated as unset.
        val roleBasedHomePage = profile.roleBasedHomePages.find(homeItem => context.getSession.getUserRolesNames.contains(homeItem.userRole))
        val homePageMicroflow = roleBasedHomePage.flatMap(_.microflow)
          .orElse(profile.homePage.microflow)
          .filter(_.nonEmpty)
        val homePagePage = roleBasedHomePage.flatMap(_.page)
          .orElse(profile.homePage.page)
          .filter(_.nonEmpty)
        // A page beats a microflow. For example, if the role entry has page None and microflow
        // Some("M"), and the default page is "Home", then "Home" opens and M never runs. A role
        // page of Some("") skips the fallback and ends as None.
        homePagePage match {
          case Some(home) =>
            val page = webUI.getPageByName(home).getOrElse(throw new WebUIException(
              "No page named '" + home + "'"))
            val pageTitle: Option[String] =
              Some(core.getInternationalizedString(context, page.title.id.toString))
            val formParameters = Map.empty[String, Option[IDravivoIdentifier]]
            context.addFeedback(
              new OpenFormFeedback(
                core,
                getPagePath(core.getConfiguration, home),
                FormTarget.CONTENT,
                formParameters,
                pageTitle,
                Option(page.url).filter(_.nonEmpty)
              )
            )
          case _ => homePageMicroflow match {
            case Some(home) => core.microflowCall(home).execute(context)
            case _ => throw new WebUIException("No home page or microflow defined.")
          }
        }
      // Native profiles do nothing unless handleNativeHomePage is true, which ShowHomePageAction
      // never passes. When it is true, the page of the matching role entry, or else the default
      // native page, opens only if getOptionalPagePath yields a path.
      case profile: ModelNativeNavigationProfile =>
        if (handleNativeHomePage) {
          val roleBasedHomePage = profile.roleBasedNativeHomePages.find(homeItem => context.getSession.getUserRolesNames.contains(homeItem.userRole))
          val defaultHomePage = profile.nativeHomePage.homePagePage
          val homePage = roleBasedHomePage.map(_.homePagePage).getOrElse(defaultHomePage)
          getOptionalPagePath(core.getConfiguration, homePage).foreach(pagePath => {
            context.addFeedback(new OpenFormFeedback(core, pagePath, FormTarget.CONTENT))
          })
        }
      case _ =>
    }
  }
}
