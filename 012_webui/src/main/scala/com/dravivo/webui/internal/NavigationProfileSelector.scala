/*
 * Chooses the navigation profile a request is served with, and the device type to report with it.
 * A non-empty requested name wins and is matched case-insensitively against every profile.
 * Otherwise a preference list of profile kinds is built from the user agent's device type and the
 * offline flag, and the first kind with a profile is taken.
 */
package com.dravivo.webui.internal

import com.dravivo.webui.actions.client.NavigationProfileException
import com.dravivo.webui.model.navigation._

case class NavigationProfileSelector(profiles: Seq[ModelNavigationProfileBase]) {

  /**
   * Only ModelNavigationProfile entries carry a kind, so native profiles are never picked by kind,
   * only by name.
   */
  private def findProfile(profileKind: ModelProfileKind): Option[ModelNavigationProfileBase] =
    profiles
      .collect { case p: ModelNavigationProfile => p }
      .find(p => p.kind == profileKind)

  private def findProfile(profileName: String): Option[ModelNavigationProfileBase] =
    profiles.find(_.name.equalsIgnoreCase(profileName))

  /**
   * Native profiles always report PHONE, and kinds other than the phone and tablet ones report
   * DESKTOP.
   */
  private def getDeviceType(profile: ModelNavigationProfileBase): ModelDeviceType = profile match {
    case p: ModelNavigationProfile =>
      p.kind match {
        case ModelProfileKind.PHONE | ModelProfileKind.PHONEOFFLINE     => ModelDeviceType.PHONE
        case ModelProfileKind.TABLET | ModelProfileKind.TABLETOFFLINE   => ModelDeviceType.TABLET
        case _ => ModelDeviceType.DESKTOP
      }
    case _: ModelNativeNavigationProfile => ModelDeviceType.PHONE
  }

  def select(
      userAgentDeviceType: ModelDeviceType,
      requestedProfile:    String,
      isOffline:           Boolean
  ): (ModelDeviceType, ModelNavigationProfileBase) =
    if (requestedProfile != "") {
      val profile = findProfile(requestedProfile).getOrElse {
        throw new NavigationProfileException(s"""Requested profile "$requestedProfile" not found.""")
      }
      (getDeviceType(profile), profile)
    } else {

      import ModelProfileKind._
      
      val profileKinds = (userAgentDeviceType, isOffline) match {
        case (ModelDeviceType.TABLET, true)  => List(TABLETOFFLINE, TABLET, RESPONSIVEOFFLINE)
        case (ModelDeviceType.TABLET, false) => List(TABLET)
        case (ModelDeviceType.PHONE, true)   => List(PHONEOFFLINE, PHONE, RESPONSIVEOFFLINE)
        case (ModelDeviceType.PHONE, false)  => List(PHONE)
        case (_, true)       => List(RESPONSIVEOFFLINE)
        case (_, false)      => List(RESPONSIVE)
      }

      // With TABLET and isOffline true and only a TABLET profile, TABLETOFFLINE is skipped and
      // TABLET is chosen. If no listed kind exists, RESPONSIVE is looked up, and .get throws when
      // that profile is absent too.
      val profileKind = profileKinds
        .find(findProfile(_).isDefined)
        .getOrElse(RESPONSIVE)

      (userAgentDeviceType, findProfile(profileKind).get)
    }

}
