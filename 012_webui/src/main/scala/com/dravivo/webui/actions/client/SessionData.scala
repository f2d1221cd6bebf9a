/*
 * Builds the JSON object that a web client receives when its session starts. It covers public
 * constants, the user object, CSRF token, keep-alive interval, roles, entity metadata,
 * enumerations, locale data, UI settings, offline sync rules and microflow access. `create`
 * gathers each part from the runtime, model store and configuration through the private helpers.
 * Offline profiles get a sync configuration and, for `version < 1`, translations; online profiles
 * get the microflow map instead. That map reads the shared `microflows` field, which stays empty
 * until `loadMicroflows` has run.
 */
package com.dravivo.webui.actions.client

import java.io.File
import java.math.MathContext
import java.text.{DateFormat, DateFormatSymbols, DecimalFormatSymbols, SimpleDateFormat}
import java.util.Calendar

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.session.User
import com.dravivo.core.conf.Configuration
import com.dravivo.core.internal.ICore
import com.dravivo.model.security._
import com.dravivo.model.settings._
import com.dravivo.modelstorage.{MxDateFormat, ProjectModelStore}
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{DravivoObjectConverter, MetaObjectConverter}
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.model.forms.ModelFormLocation
import com.dravivo.webui.model.navigation._
import spray.json.{JsObject, JsString, _}

import scala.jdk.CollectionConverters._

object SessionData {

  /**
   * Sets of entity names (and fetch rules) that tell an offline client what to sync; `toJson`
   * writes `neverSync` under the key "never".
   */
  private case class SyncConfig(schema: Set[String], fetch: Set[Map[String, String]], preserveData: Set[String], neverSync: Set[String]) {
    def toJson = JsObject(
      "schema" -> schema.toJson,
      "fetch" -> fetch.toJson,
      "preserveData" -> preserveData.toJson,
      "never" -> neverSync.toJson
    )
  }

  /**
   * `version` below 1 turns on enumeration options in the metadata and, for offline profiles, the
   * bundled translations.
   */
  def create(profile: ModelNavigationProfileBase,
             context: Context,
             webUI: WebUI,
             configuration: Configuration,
             version: Int): JsObject = {

    val projectModelStore = webUI.getModelStore
    val component = webUI.getRuntime.getMainComponent
    val core = component.core
    val schemeManager = component.schemeManager
    // The role names and language code read here are reused below for "roles", the locale and the
    // text direction.
    val user = new User(webUI.getRuntime.getMainComponent, context, context.getCurrentUserObject)
    val userRoleNames = user.getUserRoleNames.asScala.toSet
    val languageCode = user.getLanguage.getCode

    // Computed for every profile, not only offline ones, because its `schema` set also decides
    // which meta objects export a model id in "metadata".
    val syncConfig = getSyncConfig(core, context, profile)

    val sessionData = JsObject(
      "constants" -> getPublicConstants(configuration),
      "user" -> DravivoObjectConverter.convert(webUI.getDecimalMathContext, context, user.getDravivoObject),
      "sessionObjectId" -> context.getSession.getDravivoObject.getId.toJson,
      "csrftoken" -> context.getSession.getCsrfToken.toJson,
      "keepalive" -> keepAliveInterval(core).toJson,
      "roles" -> userRoleNames.toJson,
      "cachebust" -> projectModelStore.getProject.deploymentID.toJson,
      "isDevModeEnabled" -> (core.isInDevelopment && webUI.getConfiguration.devModeEnabled).toJson,
      "demoUsers" -> demoUsers(profile, projectModelStore, core),
      "metadata" -> metaData(webUI.getDecimalMathContext, schemeManager, core, context, version < 1, syncConfig.schema),
      "enumerations" -> enumerations(schemeManager, core, context),
      "locale" -> locale(context, projectModelStore, core, languageCode, webUI.getRuntime.getI18NModule),
      "uiconfig" -> JsObject(
        "widgets" -> webUI.getWidgetModules.toJson,
        "pluginWidgets" -> webUI.getPluginWidgets.toJson,
        "direction" -> {
          // Text direction follows the project's language entry for the user's language code.
          if (projectModelStore.getLanguages.get(languageCode).isRightToLeft) {
            JsString("rtl")
          } else {
            JsString("ltr")
          }
        },
        "roundingmode" -> webUI.getDecimalMathContext.getRoundingMode.toString.toJson,
        "profile" -> profileInfo(profile, core, context),
        "translations" ->
          (if (version < 1 && profile.isOffline) translations(projectModelStore, core, context)
          else JsNull)
      ),
      "sync_config" -> {
        // Only offline profiles receive sync rules; online clients get JSON null.
        if (profile.isOffline) {
          syncConfig.toJson
        } else {
          JsNull
        }
      },
      "microflows" -> {
        // Offline profiles get an empty object here, so the file-based microflow map is only sent
        // to online clients.
        if (profile.isOffline) {
          JsObject()
        } else {
          getMicroflows(webUI, context)
        }
      }
    )

    sessionData

  }

  // Returns a map of each accessible microflow (identifier) to a comma-separated list of the operations that call it.
  private def getMicroflows(webUI: WebUI, context: Context): JsObject = {
    // Keeps call-microflow operations whose microflow name is a key of the loaded `microflows`
    // object and is accessible in this context. It then groups them by the value the file maps
    // that name to, keyed by that value's text, and joins their operation ids with commas. For
    // example, operations "op1" and "op2" that call the same listed microflow yield one entry
    // "op1,op2".
    val microflowInfo = webUI.getOperations
      .filter { case (_, operation) => operation.operationType == RuntimeOperationConstants.CALL_MICROFLOW }
      .filter { case (_, operation) =>
        val microflowName = RuntimeOperationUtil.getConstant(operation, RuntimeOperationConstants.MICROFLOW_NAME)
        microflows.fields.contains(microflowName) && ExecuteMicroflowUtil.isAccessible(webUI, context, microflowName) }
      .groupBy { case (_, operation) => microflows.fields(RuntimeOperationUtil.getConstant(operation, RuntimeOperationConstants.MICROFLOW_NAME)) }
      .map { case (key, operations) => (key.toString, JsString(operations.map { case (operationId, _) => operationId }.mkString(","))) }
    JsObject(microflowInfo)
  }

  /**
   * With keep-alive on, the value is the session timeout minus the keep-alive update interval,
   * e.g. 600000 and 100000 give 500000. With it off, 0 is sent.
   */
  private def keepAliveInterval(core: ICore): Long = {
    val conf = core.getConfiguration
    if(conf.isKeepAliveEnabled)
      conf.getSessionTimeout - conf.getSessionKeepAliveUpdatesInterval
    else
      0
  }

  /**
   * Demo accounts, including their passwords, are sent only when the security settings enable
   * them, the core is in development and the profile is a responsive `ModelNavigationProfile`.
   * Every other case gives JSON null.
   */
  private def demoUsers(profile: ModelNavigationProfileBase, projectModelStore: ProjectModelStore, core: ICore): JsValue = {
    val security = projectModelStore.getSecurity
    profile match {
      case profile: ModelNavigationProfile if security.enableDemoUsers && core.isInDevelopment &&
        profile.kind == ModelProfileKind.RESPONSIVE =>
        security.demoUsers.map { user: ModelDemoUser => JsObject(
          "name" -> user.userName.toJson,
          "password" -> user.password.toJson,
          "roles" -> user.userRoles.toJson
        )}.toJson
      case _ => JsNull
    }
  }

  /**
   * Each meta object is flagged for a model id when its name is in the offline schema set. The
   * converter's result is flattened, so objects for which it yields nothing are left out of the
   * list.
   */
  private def metaData(mc: MathContext, schemeManager: SchemeManager, core: ICore, context: Context, exportEnumOptions: Boolean, offlineEntities: Set[String]): JsValue = {
    schemeManager.getMetaObjects.asScala
      .map(_.asInstanceOf[com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject])
      .map(meta => (meta, offlineEntities.contains(meta.getName)))
      .flatMap { case (meta, exportModelId) =>
        MetaObjectConverter.convert(mc, core, context, meta, exportEnumOptions, exportModelId).map(metaAst => metaAst)
      }.toJson
  }

  /**
   * Collects the enumerations of every enum attribute the context may see on a meta object it may
   * also see. `distinct` lists an enumeration used by several attributes only once. Each value
   * becomes a pair of id and translated caption, grouped under the enumeration's name.
   */
  private def enumerations(schemeManager: SchemeManager, core: InternalCore, context: Context): JsValue = {
    val enums = for {
      meta <- schemeManager.getMetaObjects.asScala.map(_.asInstanceOf[com.dravivo.systemwideinterfaces.core.meta.IMetaObject])
      if meta.hasMetaDataAccess(context)
      attr <- meta.getMetaPrimitives.asScala
      if attr.hasMetaDataAccess(context) && attr.getType == PrimitiveType.Enum
    } yield attr.getEnumeration
    enums.toSeq.distinct.map { enumeration =>
      val values = enumeration.getEnumValues.asScala.map { case (id, enumValue) =>
        Seq(id, core.getInternationalizedString(context, enumValue.getI18NCaptionKey))
      }
      (enumeration.getName, values.toSeq.toJson)
    }.toMap.toJson

  }

  private def locale(context: Context, projectModelStore: ProjectModelStore, core: InternalCore,
                     languageCode: String, i18NProcessor: com.dravivo.modelstorage.i18n.I18NProcessor): JsObject = {

    // The same `locale` drives the calendar, number symbols, date symbols and the fallback date
    // patterns below.
    val locale = core.getLocale(context)
    val calendar = Calendar.getInstance(locale)
    val decimalFormatSymbols: DecimalFormatSymbols = i18NProcessor.getDecimalFormatSymbols(locale)
    val dateFormatSymbols: DateFormatSymbols = DateFormatSymbols.getInstance(locale)

    val modelSettings: ModelRuntimeSettings = projectModelStore.getProjectSettings.modelSettings()

    val mfdowe: ModelFirstDayOfWeekEnum = modelSettings.firstDayOfWeek
    // `Calendar.getFirstDayOfWeek` runs from 1 for Sunday to 7 for Saturday, so subtracting one
    // gives 0 to 6. The model's explicit setting is shifted the same way from its ordinal.
    val firstDayOfWeek = if (mfdowe == ModelFirstDayOfWeekEnum.DEFAULT)
      calendar.getFirstDayOfWeek - 1
    else
      modelSettings.firstDayOfWeek.ordinal - 1

    JsObject(
      "code" -> languageCode.toJson,
      "languageTag" -> locale.toLanguageTag.toJson,
      "firstDayOfWeek" -> firstDayOfWeek.toJson,
      "minimalDaysInFirstWeek" -> calendar.getMinimalDaysInFirstWeek.toJson,
      "numbers" -> JsObject(
        "decimalSeparator" -> decimalFormatSymbols.getDecimalSeparator.toJson,
        "groupingSeparator" -> decimalFormatSymbols.getGroupingSeparator.toJson,
        "minusSign" -> decimalFormatSymbols.getMinusSign.toJson
      ),
      "dates" -> JsObject(
        "dayPeriods" -> dateFormatSymbols.getAmPmStrings.toJson,
        "eras" -> dateFormatSymbols.getEras.toJson,
        "months" -> dateFormatSymbols.getMonths.dropRight(1).toJson, // Last element is an empty string, which should be dropped
        "shortMonths" -> dateFormatSymbols.getShortMonths.dropRight(1).toJson, // Last element is an empty string, which should be dropped
        "weekdays" -> dateFormatSymbols.getWeekdays.drop(1).toJson, // First element is an empty string, which should be dropped
        "shortWeekdays" -> dateFormatSymbols.getShortWeekdays.drop(1).toJson // First element is an empty string, which should be dropped
      ),
      "patterns" -> JsObject(
        "date" -> getDateFormatPattern(MxDateFormat.DATE, projectModelStore, languageCode, locale, true).toJson,
        "time" -> getDateFormatPattern(MxDateFormat.TIME, projectModelStore, languageCode, locale, true).toJson,
        "datetime" -> getDateFormatPattern(MxDateFormat.DATETIME, projectModelStore, languageCode, locale, true).toJson
      ),
      "nanoflowPatterns" -> JsObject(
        "date" -> getDateFormatPattern(MxDateFormat.DATE, projectModelStore, languageCode, locale).toJson,
        "time" -> getDateFormatPattern(MxDateFormat.TIME, projectModelStore, languageCode, locale).toJson,
        "datetime" -> getDateFormatPattern(MxDateFormat.DATETIME, projectModelStore, languageCode, locale).toJson
      )
    )
  }

  /**
   * A non-empty custom pattern for this language and format wins and is passed through
   * `SimpleDateFormat` before its pattern is read back. Otherwise the locale's SHORT pattern is
   * used. With `fourDigitYear` and no "yyyy" present, "yy" is widened, e.g. "M/d/yy" becomes
   * "M/d/yyyy"; custom patterns are never widened.
   */
  private def getDateFormatPattern(format: MxDateFormat, projectModelStore: ProjectModelStore,
                                   languageCode: String, locale: java.util.Locale, fourDigitYear: Boolean = false) = {
    val customFormat = projectModelStore.getCustomDateFormatPattern(languageCode, format, "")
    if(customFormat.nonEmpty){
      val dateFormat = DateUtils.createSimpleDateFormat(customFormat, locale)
      dateFormat.toPattern
    } else {
      val dateInstance = format match {
        case MxDateFormat.DATE => DateFormat.getDateInstance(DateFormat.SHORT, locale)
        case MxDateFormat.TIME => DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        case MxDateFormat.DATETIME => DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
        // Any other format value stops session building with an exception.
        case _ => throw new IllegalArgumentException("Invalid format")
      }
      // The cast assumes the JDK returns a `SimpleDateFormat` for the locale, since only it
      // exposes `toPattern`.
      val pattern = dateInstance.asInstanceOf[SimpleDateFormat].toPattern
      if (fourDigitYear && !pattern.contains("yyyy"))
        pattern.replace("yy", "yyyy")
      else
        pattern
    }
  }

  /**
   * Shared state: written only by `loadMicroflows` and read by `getMicroflows`. Until a load it is
   * empty, so online clients then get an empty microflow map.
   */
  private var microflows: JsObject = JsObject()

  def loadMicroflows(core: ICore): Unit = {
    // The file is resolved against the configured base path; when it does not exist the map
    // becomes an empty object. The source is closed in `finally` even if parsing fails. A parse
    // error propagates before the assignment, leaving the previous map in place.
    val microflowsFile = new File(core.getConfiguration.getBasePath,"model/microflows.json")
    microflows = Option
        .when(microflowsFile.exists())(scala.io.Source.fromFile(microflowsFile))
        .map(source => {
          try {
            source.mkString.parseJson.asJsObject
          } finally {
            source.close()
          }
        })
        .getOrElse(JsObject())
  }

  /**
   * Responsive/web profiles get name, kind, title, PWA settings and login page settings; native
   * profiles get an empty object.
   */
  private def profileInfo(profile: ModelNavigationProfileBase, core: ICore, context: IContext): JsObject = {
    profile match {
      case profile: ModelNavigationProfile => {
        // A login page path or title override that is absent is sent as an empty string rather
        // than omitted.
        val pagePathOpt = ActionUtil.getOptionalPagePath(core.getConfiguration, profile.loginPageSettings.page)
        val pageTitleOpt = profile.loginPageSettings.titleOverride
          .map(_.text.id.toString)
          .map(core.getInternationalizedString(context, _))

        // Without PWA settings the client receives JSON null for "progressiveWebApp".
        val progressiveWebAppPart = profile.progressiveWebAppSettings
          .map(settings =>
              JsObject(
                "precaching" -> settings.precaching.toJson,
                "installPrompt" -> settings.installPrompt.toJson
              )
          ).getOrElse(JsNull)

        val loginPageSettingsPart = JsObject(
          "page" -> pagePathOpt.getOrElse("").toJson,
          "title" -> pageTitleOpt.getOrElse("").toJson,
          "location" -> getClientLocation(profile.loginPageSettings.location).toJson
        )

        JsObject(
          "name" -> context.getData.get(WebUI.SessionDeviceTypeKey).asInstanceOf[ModelDeviceType].stringValue().toJson,
          "kind" -> profile.kind.stringValue().toJson,
          "title" -> core.getInternationalizedString(context, profile.appTitle.id.toString).toJson,
          "progressiveWebApp" -> progressiveWebAppPart,
          "loginPageSettings" -> loginPageSettingsPart
        )
      }
      case profile: ModelNativeNavigationProfile => JsObject()
    }
  }

  /**
   * Every system text key outside the "dravivo.platform" prefix is resolved to its text in the
   * context's language, keyed by the text name.
   */
  private def translations(modelStore: ProjectModelStore, core: ICore, context: IContext): JsValue = {
      modelStore.getSystemTextKeyMapping.asScala
        .filter { case (translationName, _) => ! translationName.startsWith("dravivo.platform") }
        .map { case (translationName, translationId) => (translationName, core.getInternationalizedString(context, translationId)) }
        .toJson
  }

  /**
   * Only entities whose meta object the context may see enter any set; all of them go into
   * `schema`. Only ALL and CONSTRAINED modes produce fetch rules, whose XPath is "//" plus entity
   * plus optional constraint, e.g. "Shop.Order" with "[Status='Open']" gives
   * "//Shop.Order[Status='Open']". NONEANDPRESERVEDATA and NEVER entities go to the preserve and
   * never sets.
   */
  private def getSyncConfig(core: ICore, context: IContext, profile: ModelNavigationProfileBase): SyncConfig = {
    val entitySyncConfigs = profile.offlineEntityConfigs
      .filter(oec => core.getMetaObject(oec.entity).hasMetaDataAccess(context))

    val schema = entitySyncConfigs
      .map(_.entity)
      .sorted
      .toSet

    val fetch = entitySyncConfigs
      .filter {
        _.syncMode match {
          case ModelOfflineEntitySyncMode.ALL | ModelOfflineEntitySyncMode.CONSTRAINED => true
          case _ => false
        }
      }
      .sortBy(_.entity)
      .map { oec =>
        Map(
          "store" -> oec.entity,
          "xpath" -> ("//" + oec.entity + oec.constraint.getOrElse(""))
        )
      }
      .toSet

    val preserveData = entitySyncConfigs
      .collect { case oe if oe.syncMode == ModelOfflineEntitySyncMode.NONEANDPRESERVEDATA => oe.entity}
      .sorted
      .toSet

    val never = entitySyncConfigs
      .collect { case oe if oe.syncMode == ModelOfflineEntitySyncMode.NEVER => oe.entity}
      .sorted
      .toSet

    SyncConfig(
      schema = schema,
      fetch = fetch,
      preserveData = preserveData,
      neverSync = never
    )
  }

  /**
   * Popup maps to "popup", modal popup to "modal", and every other location to "content".
   */
  private def getClientLocation(location: ModelFormLocation) = {
    location match {
      case ModelFormLocation.POPUP => "popup"
      case ModelFormLocation.MODALPOPUP => "modal"
      case _ => "content"
    }
  }

  /**
   * Each public constant becomes an object with name, value and type. Long and BigDecimal values
   * are sent as strings, so no digits are lost to a double-based JSON number. Dates become epoch
   * milliseconds, and any other non-null type throws.
   */
  private def getPublicConstants(configuration: Configuration): JsValue = {
    def getConstantInfo(key: String) = {
      val value: Object = configuration.getConstantValue(key)
      val (dataType, jsValue) = value match {
        case b: java.lang.Boolean => (AttributeTypeConstants.Boolean, JsBoolean(b))
        case s: String            => (AttributeTypeConstants.String, JsString(s))
        case l: java.lang.Long    => (AttributeTypeConstants.Long, JsString(l.toString))
        case bd: java.math.BigDecimal   => (AttributeTypeConstants.BigDecimal, JsString(bd.toString))
        case d: java.util.Date    => (AttributeTypeConstants.DateTime, JsNumber(d.getTime))
        case _: AnyRef => throw new IllegalArgumentException("Invalid value type")
      }
      JsObject(
        "name" -> JsString(key),
        "value" -> jsValue,
        "type" -> JsString(dataType)
      )
    }
    configuration.getPublicConstants.asScala
      .map(getConstantInfo)
      .to(Iterable)
      .toJson
  }
}
