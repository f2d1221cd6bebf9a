package com.dravivo.modelstorage.i18n;

import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.systemmodule.UserManager;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(
  property = "event.topics:String=com/dravivo/events/model/loaded",
  service = {EventHandler.class, I18NProcessor.class}
)
public class I18NProcessor implements EventHandler
{
	@Reference
	public void setLanguages(Languages setLanguages)
	{
		languages = setLanguages;
	}

	@Reference
	public void setUserManager(UserManager setUserManager)
	{
		userManager = setUserManager;
	}

	@Reference
	public void setLogManager(ILogManager node)
	{
		logger = node.getLogNode("I18NProcessor");
	}

	@Reference
	public void setProjectModelStore(ProjectModelStore store)
	{
		projectModelStore = store;
	}

	private static final String PROPERTIES_FILE_NAME = "translations";

	private static Map<String, String> localeTranslation = new HashMap<String, String>();	
	private final Map<String, Locale> localeCache = Maps.newHashMap();
	private Locale defaultLocale;
	private UserManager userManager;
	private Languages languages;
    private ILogNode logger;
    private ProjectModelStore projectModelStore;

    
    static
    {
    	// Locales that are mapped to a variant using Latin digits
		localeTranslation.put("ar_AE", "ar_AE_u-nu-latn");
		localeTranslation.put("ar_BH", "ar_BH_u-nu-latn");
		localeTranslation.put("ar_EG", "ar_EG_u-nu-latn");
		localeTranslation.put("ar_IQ", "ar_IQ_u-nu-latn");
		localeTranslation.put("ar_KW", "ar_KW_u-nu-latn");
		localeTranslation.put("ar_OM", "ar_OM_u-nu-latn");
		localeTranslation.put("ar_QA", "ar_QA_u-nu-latn");
		localeTranslation.put("ar_SA", "ar_SA_u-nu-latn");
		localeTranslation.put("ar_SD", "ar_SD_u-nu-latn");
		localeTranslation.put("ar_YE", "ar_YE_u-nu-latn");
		localeTranslation.put("my_MM", "my_MM_u-nu-latn");
    }
    
	@Override
	public void handleEvent(Event event) {
		initialize();
	}
	
	// Runs on each model-loaded event, so the default locale follows the model's default language
	// after every reload.
	void initialize()
	{
		setDefaultLocale(projectModelStore.defaultLanguage());
	}

	private void setDefaultLocale(String culture) {
		defaultLocale = retrieveLocale(culture);
		if (defaultLocale == null) {
			defaultLocale = Locale.getDefault();
		}
		// This sets the JVM-wide default Locale, which affects all code in the process, not just
		// this component.
		Locale.setDefault(defaultLocale);
	}

	
	/**
	 * Clears the resource bundle cache and the locale cache
	 */
	public void reload() {
		// clear resource bundle cache
		ResourceBundle.clearCache();
		synchronized (this) {
			localeCache.clear();
		}
	}

	/**
	 * Convenience method that returns locale. If the locale cannot be for the 
	 * session (e.g. session does not have a language set)  default locale
	 * is returned and warning logged.
	 * @param context
	 */
	public Locale retrieveLocale(IContext context) {

        //get the appropriate language for the user
		ILanguage lang = userManager.getLanguage(context);

		if (lang != null) {
			return retrieveLocale(lang.getCode());
		} else {
			// System sessions are expected to carry no language, so only user sessions log the
			// warning.
			if (!context.getSession().isSystemSession()) {
				logger.warn("Could not determine language for session '" + context.getSession().getId()
						+ "', using default locale");
			}

			return defaultLocale;
		}
	}

	/**
	 * Returns a locale based on a culture string such as "nl_NL". If the
	 * culture string cannot be parsed, the default locale is returned.
	 * 
	 * @param languageCode
	 */

	public synchronized Locale retrieveLocale(String languageCode) {
		Locale locale = defaultLocale;
		if (languageCode == null) {
			return locale;
		}

		// Mapped Arabic and Burmese codes are swapped before the cache lookup, so the cache is
		// keyed by the translated code, e.g. "ar_EG" becomes "ar_EG_u-nu-latn".
		languageCode = localeTranslation.getOrDefault(languageCode, languageCode);
		//Try to fetch extended locale (e.g. region or extension based) if available
		if (localeCache.containsKey(languageCode)) {
			locale = localeCache.get(languageCode);
		} else {
			String[] codeBits = languageCode.split("_");
			
			if (codeBits.length == 2) {
				// No extension, so generate Locale directly based on language and region (e.g. NL_be)
				locale = new Locale(codeBits[0], codeBits[1]);
				localeCache.put(languageCode, locale);
			} else if (codeBits.length == 3) {
				// 3 bits: either the third part is an extension, or it is a variant
				if (isExtension(codeBits[2])) {
					locale = new Locale.Builder()
								.setLanguage(codeBits[0])
								.setRegion(codeBits[1])
								.setExtension(codeBits[2].charAt(0), codeBits[2].substring(2))
								.build();
				} else {
					locale = new Locale(codeBits[0], codeBits[1], codeBits[2]);
				}
				localeCache.put(languageCode, locale);
			} else {
				logger.error("Could not determine locale: '" + languageCode + "' is not a valid language, using default locale");
			}
		}
		return locale;

	}
	
	private boolean isExtension(String partStr) {
		return partStr.contains("-");
	}

	private ILanguage getLanguage(IContext context) {
		//get the appropriate language for the user
		return userManager.getLanguage(context);
	}

	/**
	 * Returns the locale from the context and uses it to return an
	 * internationalized version of a String from the requested properties file.
	 * 
	 * @param context
	 * @param key
	 */
	public String getInternationalizedString(IContext context, String key) {
		// A session without a language falls back to the default locale, as in
		// retrieveLocale(IContext).
		ILanguage lang = getLanguage(context);
		return getInternationalizedString(lang != null ? lang.getCode() : null, key);
	}

	/**
	 * Returns the locale from the context and use it to return an
	 * internationalized version of a String from the requested properties file
	 * with formatting specified using {n}.
	 * 
	 * @param context
	 * @param key
	 * @param arguments
	 *            - The parameters make up the contents of the corresponding
	 *            placeholders in the pattern argument. The order of the
	 *            parameters correspond to the placeholder numbers.
	 */
	public String getInternationalizedString(IContext context, String key, Object... arguments) {
		ILanguage lang = getLanguage(context);
		return getInternationalizedString(lang != null ? lang.getCode() : null, key, arguments);
	}

	/**
	 * Returns an internationalized version of a String from the requested
	 * properties file. Returns an empty string if the resource is not found.
	 * 
	 * @param cultureString
	 *            The culture code of the language you want.
	 * @param key
	 *            The key of the string
	 */
	public String getInternationalizedString(String cultureString, String key) {
		Locale locale = retrieveLocale(cultureString);
		String defaultString = "";

		try {
			ResourceBundle r = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, locale);
			// A missing bundle or a missing key is logged at debug level only, and the method
			// returns "".
			defaultString = r.getString(key);
		} catch (MissingResourceException e) {
			logger.debug(e.getMessage());
		}

		return defaultString;
	}

	/**
	 * Returns an internationalized version of a String from the requested
	 * properties file with formatting specified using {n}.
	 * 
	 * @param cultureString
	 *            The culture code of the language you want.
	 * @param key
	 *            The key of the string
	 * @param arguments
	 *            The parameters make up the contents of the corresponding
	 *            placeholders in the pattern argument. The order of the
	 *            parameters correspond to the placeholder numbers.
	 */
	public String getInternationalizedString(String cultureString, String key, Object... arguments) {
		// Single quotes are doubled so MessageFormat keeps them literally, e.g. "it's" stays
		// "it's" rather than starting a quoted section. Then "{{" becomes a quoted "{" so the
		// output shows one literal brace.
		String base = getInternationalizedString(cultureString, key).replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'");
		// A key that is missing gives "", so the result is also "" whatever arguments are passed.
		String formattedString = MessageFormat.format(base, arguments);

		return formattedString;
	}

	/**
	 * @param component
	 * @return The default language of the project
	 */
	public synchronized ILanguage getDefaultLanguage(LocalComponent component) {
		return languages.getLanguage(projectModelStore.defaultLanguage());
	}

}
