/*
 * Resolves user and project languages to Locale objects and looks up translated strings in the
 * "translations" resource bundles, optionally formatting them with MessageFormat. A "model loaded"
 * event triggers initialize, which takes the project's default language, turns it into the
 * fallback locale and installs it as the JVM default. Every lookup goes through retrieveLocale,
 * which turns codes such as "nl_NL" into Locale instances and caches them. reload empties both the
 * JDK bundle cache and the locale cache, so the next lookups reread the files.
 */
package com.dravivo.modelstorage.i18n;

import com.google.common.collect.Maps;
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

/**
 * Registered both as an EventHandler, limited to the model-loaded topic, and under its own type,
 * so other components can inject it for lookups.
 */
@Component(service = {EventHandler.class, I18NProcessor.class}, property = "event.topics:String=com/dravivo/events/model/loaded")
public class I18NProcessor implements EventHandler {

    private static final String PROPERTIES_FILE_NAME = "translations";

    /**
     * Maps some locales to variants that use the Latin (western) numeral system.
     */
    private static final Map<String, String> localeTranslation = new HashMap<>();

    static {
        // Keys are plain language_REGION codes; each value adds a third part with a '-', which
        // retrieveLocale turns into a Unicode locale extension through Locale.Builder.
        localeTranslation.put("ar_AE", "ar_AE_u-nu-latn");
        localeTranslation.put("ar_BH", "ar_BH_u-nu-latn");
        localeTranslation.put("ar_EG", "ar_EG_u-nu-latn");
        localeTranslation.put("ar_IQ", "ar_IQ_u-nu-latn");
        localeTranslation.put("ar_JO", "ar_JO_u-nu-latn");
        localeTranslation.put("ar_KW", "ar_KW_u-nu-latn");
        localeTranslation.put("ar_LB", "ar_LB_u-nu-latn");
        localeTranslation.put("ar_OM", "ar_OM_u-nu-latn");
        localeTranslation.put("ar_QA", "ar_QA_u-nu-latn");
        localeTranslation.put("ar_SA", "ar_SA_u-nu-latn");
        localeTranslation.put("ar_SD", "ar_SD_u-nu-latn");
        localeTranslation.put("ar_SY", "ar_SY_u-nu-latn");
        localeTranslation.put("ar_YE", "ar_YE_u-nu-latn");
        localeTranslation.put("my_MM", "my_MM_u-nu-latn");
    }

    // Keyed by the code after translation; it is read and filled only inside the synchronized
    // retrieveLocale.
    private final Map<String, Locale> localeCache = Maps.newHashMap();

    // Stays null until the first model-loaded event, so any fallback before that returns null
    // instead of a locale.
    private Locale defaultLocale;
    private UserManager userManager;
    private Languages languages;
    private ILogNode logger;
    private ProjectModelStore projectModelStore;

    @Reference
    public void setLanguages(Languages languages) {
        this.languages = languages;
    }

    @Reference
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logger = logManager.getLogNode("I18NProcessor");
    }

    @Reference
    public void setProjectModelStore(ProjectModelStore projectModelStore) {
        this.projectModelStore = projectModelStore;
    }

    @Override
    public void handleEvent(Event event) {
        initialize();
    }

    void initialize() {
        setDefaultLocale(projectModelStore.defaultLanguage());
    }

    private void setDefaultLocale(String language) {
        defaultLocale = retrieveLocale(language);
        // Locale.setDefault changes the default for the whole JVM, so every Locale.getDefault()
        // caller in the process gets the project language.
        Locale.setDefault(defaultLocale);
    }

    /**
     * reloads the i18n properties
     */
    public void reload() {
        // Clears the bundles cached for this class's loader, so edited translation files are
        // reread on the next getBundle call.
        ResourceBundle.clearCache();
        localeCache.clear();
    }

    public Locale retrieveLocale(IContext context) {
        ILanguage language = userManager.getLanguage(context);
        if (language == null) {
            // System sessions are expected to have no language, so only ordinary sessions log a
            // warning.
            if (!context.getSession().isSystemSession()) {
                logger.warn("Could not determine language for session '" + context.getSession().getId() +
                        "', using default locale");
            }
            return defaultLocale;
        }
        
        return retrieveLocale(language.getCode());
    }

    // For example "nl_NL" splits into two parts and gives Locale("nl", "NL"). "ar_SA" is first
    // mapped to "ar_SA_u-nu-latn", which splits into three parts; the third contains '-', so it
    // becomes extension 'u' with value "nu-latn". A null code returns the default locale.
    public synchronized Locale retrieveLocale(final String value) {
        Locale locale = defaultLocale;
        if (value == null) {
            return locale;
        }
        
        // Translate some locales to their Latin numeral variants.
        String lang = localeTranslation.getOrDefault(value, value);
        if (localeCache.containsKey(lang)) {
            locale = localeCache.get(lang);
        } else {
            // Splitting on '_' keeps an extension such as "u-nu-latn" as one piece, because it
            // uses '-' internally.
            String[] split = lang.split("_");
            if (split.length == 2) {
                locale = new Locale(split[0], split[1]);
                localeCache.put(lang, locale);
            } else if (split.length == 3) {
                if (isExtension(split[2])) {
                    locale = new Locale.Builder()
                            .setLanguage(split[0])
                            .setRegion(split[1])
                            .setExtension(split[2].charAt(0), split[2].substring(2))
                            .build();
                } else {
                    // A third part without '-' becomes the locale variant.
                    locale = new Locale(split[0], split[1], split[2]);
                }
                localeCache.put(lang, locale);
            } else {
                // An invalid code such as "en" (one part) is not cached, so every later lookup of
                // it logs this error again and returns the default.
                logger.error("Could not determine locale: '" + lang + "' is not a valid language, using default locale");
            }
        }
        return locale;
    }
    
    // Any '-' counts as an extension. The builder call then uses the first character as the key
    // and skips two characters for the value.
    private boolean isExtension(String split) {
    	// Locale extensions take the format k-xxxx, ie. u-nu-latn
    	return split.contains("-");
	}

	private ILanguage getLanguage(IContext context) {
        return userManager.getLanguage(context);
    }
    
    public String getInternationalizedString(final IContext context, final String id) {
        // Like retrieveLocale(IContext), a missing language falls back to the default locale.
        ILanguage language = getLanguage(context);
        return getInternationalizedString(language == null ? null : language.getCode(), id);
    }
    
    public String getInternationalizedString(final IContext context, final String id, final Object ... arguments) {
        ILanguage language = getLanguage(context);
        return getInternationalizedString(language == null ? null : language.getCode(), id, arguments);
    }

    // ResourceBundle.getBundle falls back through less specific locales to the base bundle. If the
    // bundle or key is still missing, the result is an empty string, not an exception.
    public String getInternationalizedString(final String language, final String id) {
        Locale locale = retrieveLocale(language);

        String message = "";
        try {
            ResourceBundle properties = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, locale);
            message = properties.getString(id);
        } catch (MissingResourceException e) {
            // don't let a missing bundle or key blow up the application
            logger.debug(e.getMessage());
        }

        return message;
    }

    // MessageFormat treats a single quote as a quoting character, so quotes are doubled first:
    // "It's {0}" becomes "It''s {0}" and prints an apostrophe. Each "{{" is then replaced by a
    // quoted brace, giving a literal "{". This must come after the doubling, or the added quotes
    // would be doubled as well.
    public String getInternationalizedString(final String language, final String id, final Object ... arguments) {
    	String string = getInternationalizedString(language, id);
    
    	string = string.replaceAll("'", "''");
		string = string.replaceAll("\\{\\{", "'\\{'");
		
    	// The locale controls how numbers and dates in the arguments are formatted. For mapped
    	// locales such as ar_SA, digits come out as Latin numerals.
    	return new MessageFormat(string, retrieveLocale(language)).format(arguments);
    }

    // The system text key is first translated into a bundle key through the project's mapping. The
    // lookup then uses the context's language, or the default locale if there is none.
    public String getInternationalizedStringForSystemText(final IContext context, final String systemTextKey, final Object ... arguments) {
        ILanguage language = getLanguage(context);
        // A key missing from the mapping gives null, which is treated like a missing key and
        // yields an empty string.
        String key = (String) projectModelStore.getSystemTextKeyMapping().get(systemTextKey);
        if (key == null) {
            return "";
        }
        return getInternationalizedString(language == null ? null : language.getCode(), key, arguments);
    }
    
    // Returns the Languages entry for the project's current default code, read on each call, not
    // the locale cached by initialize.
    public synchronized ILanguage getDefaultLanguage() {
        return languages.getLanguage(projectModelStore.defaultLanguage());
    }
}
