/*
 * Answers a client's session-data request. It finds or creates a session, picks a navigation
 * profile from the User-Agent and request parameters, and decides which page the client should
 * open. It then writes cookies and a JSON result that merges the serialized context with the
 * session data. Control passes from execute through initializeSession, the two configure methods
 * and getNavigationProfile, then into the profileRequest, inContext and withState wrappers. Error
 * outcomes are thrown as the private ErrorResponse, which execute catches and turns into an HTTP
 * status with an optional JSON body.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.{User, UserSession}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.{IFeedback, IDravivoIdentifier}
import org.json.JSONObject
import com.dravivo.util.roles.RolesUtil
import com.dravivo.webui.FeedbackHelper.addTextMessageFeedback
import com.dravivo.webui.JsonUtil.mergeJsObjects
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.actions.ActionUtil.getOptionalPagePath
import com.dravivo.webui.actions.microflow.GoHome.go
import com.dravivo.webui.feedback.OpenFormFeedback
import com.dravivo.webui.internal.{NavigationProfileSelector, WebUI}
import com.dravivo.webui.jsonserialization.ErrorConverter._
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.model.forms.{ModelPage, ModelParameterAttributeUrlSegment, ModelParameterIdUrlSegment}
import com.dravivo.webui.model.navigation.ModelProfileKind.{PHONEOFFLINE, RESPONSIVEOFFLINE, TABLETOFFLINE}
import com.dravivo.webui.model.navigation.{ModelNavigationProfile, ModelNavigationProfileBase}
import com.dravivo.webui.requesthandling.helpers._
import com.dravivo.webui.requesthandling.{ClientContext, RequestHandlingUtilImpl}
import com.dravivo.webui.routing.PageRequestResult
import spray.json.JsObject
import scala.math.{BigDecimal => ScalaBigDecimal}
import scala.util.{Failure, Success, Try}

/**
 * Uses webUI for page lookup by URL, navigation profiles, device detection, logging and decimal
 * math.
 */
class GetSessionDataAction(val webUI: WebUI)
    extends ClientAction2
    with SessionHandling
    with ProfileHandling
    with ContextHandling
    with StateHandling
    with ResponseHandling {

  override def execute(
    jsonRequest: JSONObject,
    resultWriter: ResultSerializer,
    request: IMxRuntimeRequest,
    response: IMxRuntimeResponse) {
    val params = getParams(jsonRequest)
    // A missing version counts as 0, and any version below 2 lets go handle the native home page:
    // version 1 gives true, version 2 gives false.
    val sessionRequestVersion = params.optInt("version", 0)
    val handleNativeHomePage = sessionRequestVersion < 2
    try {
      val session = initializeSession(params, request, response)
      profileRequest(jsonRequest, request, session) {
        session.keepAlive()
        configureSessionFromRequest(session, params, request, response)
        val (deviceType, profile) = getNavigationProfile(params, request)
        configureSessionFromProfile(session, profile)
        inContext(session, request, response, deviceType, profile.name, skipAutoCommitCheckOnTransactionEnd = false) { context =>
          Try(withState(jsonRequest, context) {
            // If home handling returns true, the sign-in check is skipped and session data is
            // built. If it returns false, the sign-in page is tried. None results only when
            // neither applies.
            if (!handleHomePageIfAccessible(params, profile, context, handleNativeHomePage) &&
                !handleSignInPage(profile, context, response)) None
            else Option(SessionData.create(profile, context, webUI, core.getConfiguration, sessionRequestVersion))
          }) match {
            // Only failures carrying validation info become a 551 whose body holds that info.
            // Every other exception is rethrown unchanged.
            case Failure(e) =>
              RequestHandlingUtilImpl.findValidationInfo(e) match {
                case Some(validationInfo) =>
                  context.addDataValidation(validationInfo)
                  throw ErrorResponse(551, Some(serializeResponse(context)))
                case _ => throw e
              }
            // No page is open to this user. An anonymous user gets 401 and a named user gets 403,
            // and in both cases the session is logged out.
            case Success((None, _)) =>
              response.setStatus(if (isAnonymousUser(context)) 401 else 403)
              core.logout(session)
            // Cookies are written only on this success path. The serialized context and state are
            // merged with the session data into a single JSON object.
            case Success((Some(sessionData), state)) =>
              response.setStatus(200)
              writeSessionCookies(session, response, params.optBoolean("longLiveTheCookie"))
              writeContextCookies(deviceType, profile.name, response)
              val responseData = serializeResponseWithState(context, webUI.getDecimalMathContext, state)
              resultWriter.generateJsResult(mergeJsObjects(responseData, sessionData))
          }
        }
      }
    } catch {
      // Only ErrorResponse is caught here. Other exceptions leave execute.
      case ErrorResponse(status, body) =>
        response.setStatus(status)
        body.foreach(resultWriter.generateJsResult)
    }
  }

  private def initializeSession(params: JSONObject, request: IMxRuntimeRequest, response: IMxRuntimeResponse) =
    Try {
      // optString with a null default returns null when the key is absent, so an absent token
      // becomes None.
      val authToken = Option(params.optString("authtoken", null))
      // Sources are tried in order: the existing session (revalidated and checked for offline
      // logout), then the token, then a guest session. A guest session is created only when no
      // token was sent, so a rejected token never falls back to guest.
      getSessionFromRequestUnsafe(request, forceRevalidate = true)
        .flatMap(checkForOfflineLogout(_, request, response))
        .orElse(authToken.flatMap(initializeSessionFromToken))
        .orElse {
          if (authToken.isDefined) None
          else initializeGuestSession(params)
        }
    } match {
      // A license failure is logged as a warning and answered with 402. Any other failure is
      // logged as an error and answered with 401.
      case Failure(e: com.dravivo.basis.util.license.LicenseRuntimeException) =>
        webUI.getLogger.warn(e.getMessage)
        throw ErrorResponse(402)
      case Failure(e) =>
        webUI.getLogger.error(e)
        throw ErrorResponse(401)
      case Success(None) =>
        // No session was found. The status is 460 when sessionKilledByNewLogin reports that a
        // newer login replaced it, otherwise 401.
        if (sessionKilledByNewLogin(request)) throw ErrorResponse(460)
        else throw ErrorResponse(401)
      case Success(Some(session)) => session
    }

  private def configureSessionFromRequest(
    session: com.dravivo.basis.session.Session,
    params: JSONObject,
    request: IMxRuntimeRequest,
    response: IMxRuntimeResponse) {
    val userAgent = request.getHeader("User-Agent")
    val timeZoneOffset = params.optInt("timezoneoffset", 0)
    val timeZoneId = params.optString("timezoneId", null)

    session.setUserAgent(userAgent)
    // The time zone is set only once per session, so later requests do not change it. A named zone
    // id takes precedence over the numeric offset, while the offset cookie is rewritten on every
    // request.
    if (Option(session.getTimeZone).isEmpty) {
      if (timeZoneId != null) session.setTimeZone(timeZoneId) else session.setTimeZone(timeZoneOffset)
    }
    writeTimeZoneOffsetCookie(timeZoneOffset, response)
  }

  private def configureSessionFromProfile(
    session: com.dravivo.basis.session.Session,
    profileBase: ModelNavigationProfileBase) {

    // A session is long-lived only for the three offline profile kinds. Other profiles and
    // non-ModelNavigationProfile bases give false.
    val longLived = profileBase match {
      case navigationProfile: ModelNavigationProfile =>
        val kind = navigationProfile.kind
        kind == RESPONSIVEOFFLINE || kind == TABLETOFFLINE || kind == PHONEOFFLINE
      case _ => false
    }

    // Requires the session to be a UserSession; any other Session type makes the cast throw.
    session.asInstanceOf[UserSession].setLongLived(longLived)
  }

  private def getNavigationProfile(params: JSONObject, request: IMxRuntimeRequest) =
    try {
      // Requests carrying the hybrid profile keys are rejected with 409 and the converted message.
      if (params.has("hybridTabletProfile") || params.has("hybridPhoneProfile")) {
        throw new NavigationProfileException("Your app is outdated, install a new " +
          "version and try again.")
      }
      val userAgent = request.getHeader("User-Agent")
      val requestedProfile: String = params.optString("profile", "")
      val isOffline = params.optBoolean("offline", false)
      // The selector receives the device type derived from the User-Agent, the requested profile
      // name (empty when absent) and the offline flag, which defaults to false.
      val selector = new NavigationProfileSelector(webUI.getNavigation.profiles)
      val (deviceType, profile) =
        selector.select(webUI.getDeviceType(userAgent), requestedProfile, isOffline)
      webUI.getLogger.debug("Using device type '" + deviceType +
        "' for User-Agent \"" + userAgent + "\" and profile name \"" +
        profile.name + "\".")
      (deviceType, profile)
    } catch {
      case e: NavigationProfileException =>
        throw ErrorResponse(409, Some(convert(e.getMessage)))
    }

  private def handleHomePageIfAccessible(
    params: JSONObject,
    profile: ModelNavigationProfileBase,
    context: ClientContext,
    handleNativeHomePage: Boolean): Boolean = {

    // The referrer URL is mapped to a page, and the sign-in page is dropped for named users.
    // Without a usable page the client is sent home and the result is true.
    Option(params.optString("referrer", null))
      .flatMap(webUI.getPageByUrl)
      .filter(filterLoginPageForNamedUser(context, profile, _)) match {
      case None =>
        go(profile, context, core, webUI, handleNativeHomePage)
        true
      case Some(pageRequest) =>
        // Returning false for an inaccessible page makes execute try the sign-in page next.
        if (!isPageAccessible(pageRequest.page, context)) false
        else
          // Any failure while resolving the parameters lands in the fold's first branch rather
          // than escaping.
          Try(pageRequest.parameters.map {
            case (parameter: ModelParameterAttributeUrlSegment, value: String) =>
              resolveUrlParameterToId(context, parameter, value)
            case (parameter: ModelParameterIdUrlSegment, value: String) => resolveUrlParameterToId(context, parameter, value)
          }).fold({
            // An object that exists but is hidden returns false, which leads to the sign-in page.
            // Any other failure shows an info message and sends the client home, and only failures
            // other than ItemNotFound are logged.
            case NoAccessToExistingItem() => false
            case e =>
              e match {
                case ItemNotFound() => // a missing item is expected and not logged
                case _ => webUI.getLogger.error(e)
              }
              addTextMessageFeedback(context,
                IFeedback.MessageType.INFO,
                "The page you requested was not found. You are redirected to the home page.",
                true)
              go(profile, context, core, webUI, handleNativeHomePage)
              true
          }, {
            fp =>
              // Opens the requested page with the resolved identifiers as its parameters.
              context.addFeedback(getOpenFormFeedback(pageRequest.page, fp))
              true
          })
    }
  }

  private def resolveUrlParameterToId(
    context: ClientContext,
    parameter: ModelParameterAttributeUrlSegment,
    value: String
  ): (String, IDravivoIdentifier) = parameter.attribute.split('.') match {
    case Array(module, entity, attribute) =>
      val attributeType = core.getMetaObject(module + "." + entity).getMetaPrimitive(attribute).getType
      val xPath =
        //noinspection ScalaStyle
        s"//$module.$entity[" + attribute + "=$value]"
      // Fetching at most 2 rows is enough to tell exactly one match from several.
      val query = setVariableOnQuery(
        core
          .createXPathQuery(xPath)
          .setAmount(2)
          .setLimitedXPath(true),
        attributeType,
        value)
      val items = query.execute(context)
      items.size() match {
        case 0 =>
          // With no visible match, the query is rerun in a sudo clone to tell a missing object
          // from one the user may not read.
          if (query.execute(context.createSudoClone).isEmpty) throw ItemNotFound()
          else throw NoAccessToExistingItem()
        case 1 => (parameter.pageParameter, items.get(0).getId)
        case _ => throw TooManyItemsFound("Expected exactly one item for: " + parameter.pageParameter)
      }
  }

  private def resolveUrlParameterToId(
    context: ClientContext,
    parameter: ModelParameterIdUrlSegment,
    value: String
  ): (String, IDravivoIdentifier) = {
    // A value that yields no identifier throws an Error, which the caller's Try treats as a logged
    // failure that sends the client home.
    val id = Option(core.createDravivoIdentifier(value)).getOrElse(throw new Error("No ID"))
    Option(core.retrieveId(context, id)) match {
      case Some(o) => (parameter.pageParameter, o.getId)
      case None =>
        if (Option(core.retrieveId(context.createSudoClone, id)).isEmpty) throw ItemNotFound()
        else throw NoAccessToExistingItem()
    }
  }

  private def setVariableOnQuery(
    query: com.dravivo.basis.action.InternalXPathQuery,
    attributeType: IMetaPrimitive.PrimitiveType,
    value: String
  ): com.dravivo.basis.action.InternalXPathQuery = {
    import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType._
    (attributeType, value) match {
      // Each guard rejects values that do not parse, so they fall through to the final case. For
      // example, Integer with "abc" throws, and Boolean accepts only the exact lowercase "true" or
      // "false".
      case (Integer | AutoNumber | Long, i) if i.toLongOption.nonEmpty => query.setVariable("value", i.toLong)
      case (Decimal, d) if parseBigDecimal(d).nonEmpty => query.setVariable("value", parseBigDecimal(d).get.bigDecimal)
      case (String | HashString | Enum, s) => query.setVariable("value", s)
      case (Boolean, "true") => query.setVariable("value", true)
      case (Boolean, "false") => query.setVariable("value", false)
      case (t, _) => throw new Error(s"Unsupported URL parameter type: $t or invalid value: $value")
    }
  }

  /**
   * Returns None instead of throwing when the string is not a decimal.
   */
  private def parseBigDecimal(string: String) =
    Try(ScalaBigDecimal(string)).toOption

  private def filterLoginPageForNamedUser(
      context: ClientContext,
      profile: ModelNavigationProfileBase,
      pageRequest: PageRequestResult) =
    // For a named user, a referrer pointing at the sign-in page is filtered out so that user lands
    // on home instead. Anonymous users, and profiles without a sign-in page, keep every page.
    getSignInPage(profile) match {
      case Some(loginPage) if !isAnonymousUser(context) => pageRequest.page.qualifiedName != loginPage
      case _ => true
    }

  private def handleSignInPage(
    profile: ModelNavigationProfileBase,
    context: ClientContext,
    response: IMxRuntimeResponse
  ): Boolean =
    // Returns false when the profile has no sign-in page or that page has no path.
    getSignInPage(profile).flatMap(getOptionalPagePath(core.getConfiguration, _)) match {
      case None => false
      case Some(loginPagePath) =>
        context.addFeedback(new OpenFormFeedback(core, loginPagePath, IFeedback.FormTarget.CONTENT))
        if (!isAnonymousUser(context)) {
          // A named user sent to the sign-in page also gets a reloginReason cookie of 403.
          response.addCookie("reloginReason", java.lang.Integer.toString(403))
        }
        true
    }

  private def getSignInPage(profile: ModelNavigationProfileBase) =
    // Only ModelNavigationProfile carries login settings, so other profile bases give None.
    Some(profile).collect { case p: ModelNavigationProfile => p.loginPageSettings.page }

  private def getOpenFormFeedback(page: ModelPage, ids: Map[String, IDravivoIdentifier]) = {
    // form parameters are keyed by the page parameter name with a $ prefix
    //noinspection ScalaStyle
    val formParameters = ids.map { case (pageParameterId, value) => (s"$$$pageParameterId", Some(value)) }
    // The page path is derived from the page's qualified name through the configuration.
    new OpenFormFeedback(core, ActionUtil.getPagePath(core.getConfiguration, page.qualifiedName),
      IFeedback.FormTarget.CONTENT, formParameters)
  }

  private def isPageAccessible(page: ModelPage, context: Context): Boolean = {
    // Sudo contexts skip the role check. Otherwise the session needs at least one role name among
    // those RolesUtil returns for the page.
    if (!context.isSudo) {
      val allowedRoles = RolesUtil.getActualRoles(webUI.getModelStore, scala.jdk.CollectionConverters.SeqHasAsJava(page.allowedUserRoles).asJava)
      val sessionRoles = context.getSession.getUserRolesNames
      if (!allowedRoles.stream.anyMatch(x => sessionRoles.contains(x))) return false
    }
    true
  }

  private def isAnonymousUser(context: Context): Boolean =
    // Builds a User from the current user object to ask whether it is anonymous.
    new User(webUI.getRuntime.getMainComponent, context, context.getCurrentUserObject).isAnonymous

  /**
   * Thrown to end the request with this status. Without a body, only the status is sent.
   */
  private case class ErrorResponse(status: Int, body: Option[JsObject] = None) extends Exception
  /**
   * ItemNotFound, TooManyItemsFound and NoAccessToExistingItem signal URL-parameter resolution
   * outcomes to handleHomePageIfAccessible.
   */
  private case class ItemNotFound() extends Error
  private case class TooManyItemsFound(msg: String) extends Error(msg)
  private case class NoAccessToExistingItem() extends Error
}
