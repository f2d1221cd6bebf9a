package com.dravivo.modelstorage.i18n

import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.session.Languages
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.logging.ILogManager
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modelstorage.i18n.I18NProcessor._
import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

import java.net.URLClassLoader
import java.text.{DecimalFormatSymbols, MessageFormat}
import java.util.{Locale, MissingResourceException, ResourceBundle}
import scala.collection.concurrent

/**
	* The I18NProcessor is responsible for the following:
	* - Translating keys into (internationalized) strings, based on the "translations" resource bundle.
	* - Keeping the default locale in line with the model's default language on a model loaded event.
	* - Clearing the caches on reload.
	* - Creation of Locales.
	* - Retrieval of DecimalFormatSymbols.
	*/
@Component(
	service = Array(classOf[EventHandler], classOf[I18NProcessor]),
	property = Array("event.topics:String=com/dravivo/events/model/loaded")
)
class I18NProcessor @Activate()(
	@Reference private[this] val userManager: UserManager,
	@Reference private[this] val languages: Languages,
	@Reference private[this] val logManager: ILogManager,
	@Reference private[this] val projectModelStore: ProjectModelStore,
	@Reference private[this] val configuration: Configuration)
	extends EventHandler {
	private val logger = logManager.getLogNode("I18NProcessor")
	private val localeCache = new concurrent.TrieMap[String, Locale]()
	/**
	 * This stays the JVM default until the first model loaded event replaces it.
	 */
	private var defaultLocale: Locale = Locale.getDefault()
	/**
	 * The "translations" bundle is the app's: it is looked up in the app's resources folder
	 * (model/resources) as well, once a model is loaded.
	 */
	@volatile private var bundleLoader: ClassLoader = getClass.getClassLoader

	/**
		* Handles the model loaded event.
		*/
	override def handleEvent(event: Event): Unit = {
		/**
			* Default locale language is retrieved from the model.
			*/
		defaultLocale = retrieveLocale(projectModelStore.defaultLanguage)

		/**
			* Also adjust the JVM default Locale.
			*/
		Locale.setDefault(defaultLocale)

		bundleLoader = Option(configuration.getResourcesPath)
			.map(resources => new URLClassLoader(Array(resources.toURI.toURL), getClass.getClassLoader))
			.getOrElse(getClass.getClassLoader)
	}

	/**
		* Clears the resource bundle and locale caches.
		*/
	def reload(): Unit = {
		ResourceBundle.clearCache(bundleLoader)
		// Cleared locales are rebuilt lazily on the next lookup.
		localeCache.clear()
	}

	def retrieveLocale(context: IContext): Locale = {
		Option(userManager.getLanguage(context)) match {
			case Some(language) => retrieveLocale(language.getCode)
			case None =>
				// System sessions have no user language, so the fallback is only worth a warning
				// for other sessions.
				if (!context.getSession.isSystemSession) {
					logger.warn(s"Could not determine language for session '${context.getSession.getId}', using default locale")
				}

				defaultLocale
		}
	}

	def retrieveLocale(untranslatedLanguageCode: String): Locale = {
		Option(untranslatedLanguageCode) match {
			case None => defaultLocale
			case Some(code) =>
				//some language codes are mapped to a locale with an extension, see LocaleTranslation
				val languageCode = LocaleTranslation.getOrElse(code, code)
				// getOrElse evaluates createLocale only on a cache miss. Codes that fail to parse
				// are never cached, so each lookup logs the error again and returns the current
				// default.
				localeCache.getOrElse(languageCode, createLocale(languageCode))
		}
	}

	def getInternationalizedString(context: IContext, key: String): String = {
		val language = userManager.getLanguage(context)
		getInternationalizedString(Option(language).map(_.getCode).orNull, key)
	}

	def getInternationalizedString(context: IContext, key: String, args: Any*): String = {
		val language = userManager.getLanguage(context)
		getInternationalizedString(Option(language).map(_.getCode).orNull, key, args: _*)
	}

	def getInternationalizedString(languageCode: String, key: String): String = {
		try {
			val locale = retrieveLocale(languageCode)
			ResourceBundle.getBundle(PropertiesFileName, locale, bundleLoader).getString(key)
		} catch {
			case e: MissingResourceException =>
				// A missing bundle or key yields an empty string, and formatting it with arguments
				// also gives an empty string.
				logger.debug(e.getMessage)
				""
		}
	}

	/**
	 * MessageFormat treats a single quote as an escape, so quotes are doubled first; then "{{"
	 * becomes a quoted literal brace. For example, "don't" becomes "don''t" and still prints as
	 * "don't".
	 */
	def getInternationalizedString(languageCode: String, key: String, args: Any*): String = {
		val internationalizedString = getInternationalizedString(languageCode, key)
			.replaceAll("'", "''")
			.replaceAll("\\{\\{", "'\\{'")

		new MessageFormat(internationalizedString, retrieveLocale(languageCode)).format(args.toArray)
	}

	def getInternationalizedStringForSystemText(context: IContext, systemKey: String, args: Any*): String = {
		//system keys are mapped to translation keys by the project model
		val language = userManager.getLanguage(context)
		// A key missing from the mapping yields an empty string, as a missing translation does.
		val key = projectModelStore.getSystemTextKeyMapping.get(systemKey)
		if (key == null) "" else getInternationalizedString(Option(language).map(_.getCode).orNull, key, args: _*)
	}

	def getDefaultLanguage: ILanguage = {
		languages.getLanguage(projectModelStore.defaultLanguage)
	}

	def getDecimalFormatSymbols(locale: Locale): DecimalFormatSymbols = {
		val decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale)

		//use a plain ASCII minus sign for Arabic
		if (locale.getLanguage.equals(new Locale("ar").getLanguage)) {
			decimalFormatSymbols.setMinusSign('-')
		}

		decimalFormatSymbols
	}

	private def createLocale(languageCode: String): Locale = {
		// A code without an underscore, such as "en", yields a locale with only a language part.
		val localeFormat = languageCode.split("_") // Java locale is formatted as language[_country[_variant]], both country and variant are optional

		val locale = localeFormat match {
			case Array(language) if language.nonEmpty =>
				new Locale(language)
			case Array(language, country) =>
				new Locale(language, country)
			case Array(language, country, variant) =>
				// A hyphen in the third part marks a BCP 47 extension. For "u-nu-latn", the
				// singleton is 'u' and substring(2) drops "u-", giving "nu-latn".
				if (!variant.contains("-")) {
					new Locale(language, country, variant) //normal Java Locale (old/deprecated way)
				} else {
					//BCP 47 extension (new way), e.g. u-nu-latn
					new Locale.Builder()
						.setLanguage(language).setRegion(country).setExtension(variant.charAt(0), variant.substring(2))
						.build()
				}
			case _ =>
				logger.error(s"Could not determine locale: '$languageCode' is not a valid language, using default locale")
				// Returning here skips the cache put, so the default is never stored under an
				// invalid code.
				return defaultLocale
		}

		localeCache.put(languageCode, locale)
		locale
	}
}

/**
	* The companion object of the I18NProcessor class, contains static (and hard-coded) elements.
	*/
object I18NProcessor {
	private val PropertiesFileName = "translations"

	//transformation of languages for special cases, these locales are mapped to the Latin numbering system
	private val LocaleTranslation = Map("ar_AE" -> "ar_AE_u-nu-latn",
		"ar_BH" -> "ar_BH_u-nu-latn",
		"ar_EG" -> "ar_EG_u-nu-latn",
		"ar_IQ" -> "ar_IQ_u-nu-latn",
		"ar_JO" -> "ar_JO_u-nu-latn",
		"ar_KW" -> "ar_KW_u-nu-latn",
		"ar_LB" -> "ar_LB_u-nu-latn",
		"ar_OM" -> "ar_OM_u-nu-latn",
		"ar_QA" -> "ar_QA_u-nu-latn",
		"ar_SA" -> "ar_SA_u-nu-latn",
		"ar_SD" -> "ar_SD_u-nu-latn",
		"ar_SY" -> "ar_SY_u-nu-latn",
		"ar_YE" -> "ar_YE_u-nu-latn",
		"my_MM" -> "my_MM_u-nu-latn"
	)
}
