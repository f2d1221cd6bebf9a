/*
 * Turns language codes into Java locales and looks up translated strings from the "translations"
 * resource bundles, for a context's user or session or for a given code. The constructor resolves
 * the model's default language code and installs it as the JVM default locale, which later lookups
 * fall back to. Built locales are cached per code, and reload drops that cache together with
 * ResourceBundle's own. A lookup that fails gives an empty string, and the parameter variant
 * escapes the text before running MessageFormat.
 */
package com.dravivo.modelstorage.i18n;

import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.User;
import com.dravivo.core.ICore;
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

public class I18NProcessor {

	private static final String PROPERTIES_FILE_NAME = "translations";

	/**
	 * Specified language code that needs to be converted to their appropriate locale.
	 */
	private static Map<String, String> localeTranslation = new HashMap<String, String>() {{
		// Each listed code gains the Unicode "nu-latn" extension, so these locales format numbers
		// with Latin digits.
		put("ar_QA", "ar_QA_u-nu-latn");
		put("ar_SA", "ar_SA_u-nu-latn");
		put("ar_YE", "ar_YE_u-nu-latn");
		put("my_MM", "my_MM_u-nu-latn");
	}};

	/**
	 * Keyed by the code after translation, so "ar_QA" is stored under "ar_QA_u-nu-latn"; it is
	 * only changed under the instance lock.
	 */
	private final Map<String, Locale> localeCache = Maps.newHashMap();

	private Language defaultLanguage;
	private Locale defaultLocale;

	private final String defaultLanguageCode;
	private final ILogNode logger;

	public I18NProcessor(ICore core, ProjectModelStore modelStore) {
		this.logger = core.getLogger("I18NProcessor");
		this.defaultLanguageCode = modelStore.defaultLanguage();
		// The logger must already be set, because retrieveLocale may log; here its fallback,
		// defaultLocale, is still null.
		this.setDefaultLocale(this.defaultLanguageCode);
	}
	
	private void setDefaultLocale(String languageCode) {
		this.defaultLocale = retrieveLocale(languageCode);
		Locale.setDefault(this.defaultLocale);
	}

	public synchronized void reload() {
		// force reload translations
		ResourceBundle.clearCache();
		// Together with the bundle cache clear, the next lookup rebuilds locales and rereads the
		// translation files.
		localeCache.clear();
	}

	public Locale retrieveLocale(IContext context) {
		LocalComponent component = MxRuntimeImpl.getInstance().getMainComponent();

		Language language;

		// System sessions have no user, so they use the lazily loaded default language.
		if (context.getSession().isSystemSession()) {
			language = this.getDefaultLanguage(component);
		} else {
			User user = new User(component, context, context.getCurrentUserObject());
			language = user.getLanguage();
		}

		if (language == null) {
			if (!(context.getSession().isSystemSession())) {
				this.logger.warn("Could not determine language for session '" + context.getSession().getId() + "', using default locale");
			}

			return this.defaultLocale;
		}

		return retrieveLocale(language.getCode());
	}

	public synchronized Locale retrieveLocale(String languageCode) {
		Locale locale = this.defaultLocale;

		if (languageCode == null) {
			return locale;
		}

		// Codes not in the table pass through unchanged.
		languageCode = localeTranslation.getOrDefault(languageCode, languageCode);

		if (localeCache.containsKey(languageCode)) {
			return localeCache.get(languageCode);
		}

		// "ar_QA_u-nu-latn" splits into three parts, and "u-nu-latn" contains a dash, so 'u'
		// becomes the extension key and "nu-latn" its value; "en_US" gives Locale("en","US"); "en"
		// alone logs an error and returns the default without caching.
		String[] array = languageCode.split("_");

		if (array.length == 2) {
			locale = new Locale(array[0], array[1]);
			localeCache.put(languageCode, locale);
		} else if (array.length == 3) { // Check if valid extension
			if (isExtension(array[2])) {
				locale = new Locale.Builder()
								.setLanguage(array[0])
								.setRegion(array[1])
								.setExtension(array[2].charAt(0), array[2].substring(2))
								.build();
			} else {
				// A third part without a dash is treated as a locale variant.
				locale = new Locale(array[0], array[1], array[2]);
			}
			localeCache.put(languageCode, locale);
		} else {
			this.logger.error("Could not determine locale: '" + languageCode + "' is not a valid language, using default locale");
		}

		return locale;
	}

	private boolean isExtension(String string) {
		return string.contains("-");
	}

	private ILanguage getLanguage(IContext context) {
		// Unlike retrieveLocale(IContext), this uses the session's own language whenever there is
		// no user object, not the model default.
		if (context.getCurrentUserObject() != null) {
			LocalComponent component = MxRuntimeImpl.getInstance().getMainComponent();
			User user = new User(component, context, context.getCurrentUserObject());

			return user.getLanguage();
		}

		return context.getSession().getLanguage();
	}

	public String getInternationalizedString(IContext context, String key) {
		ILanguage language = this.getLanguage(context);

		return getInternationalizedString(language.getCode(), key);
	}

	public String getInternationalizedString(IContext context, String key, Object... params) {
		ILanguage language = this.getLanguage(context);

		return getInternationalizedString(language.getCode(), key, params);
	}

	public String getInternationalizedString(String languageCode, String key) {
		Locale locale = retrieveLocale(languageCode);

		// A missing bundle or key gives this empty string instead of an exception, and the cause
		// is only logged at debug level.
		String translatedResult = "";

		try {
			ResourceBundle rb = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, locale);
			translatedResult = rb.getString(key);
		} catch (MissingResourceException e) {
			this.logger.debug(e.getMessage());
		}

		return translatedResult;
	}

	public String getInternationalizedString(String languageCode, String key, Object... params) {
		String raw = getInternationalizedString(languageCode, key);
		// Single quotes are doubled so MessageFormat keeps them literal, e.g. "It's {0}" becomes
		// "It''s {0}" and formats as "It's x"; "{{" then becomes a quoted single "{" that prints
		// as a plain brace.
		raw = raw.replaceAll("'", "''");
		raw = raw.replaceAll("\\{\\{", "'\\{'");
		return MessageFormat.format(raw, params);
	}

	public synchronized Language getDefaultLanguage(LocalComponent component) {
		// Fetched once and reused, but a null result is fetched again on the next call.
		if (this.defaultLanguage == null) {
			this.defaultLanguage = component.sessionManager().getLanguage(this.defaultLanguageCode);
		}

		return this.defaultLanguage;
	}

}
