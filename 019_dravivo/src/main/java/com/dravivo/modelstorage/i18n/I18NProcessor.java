/*
 * Maps language codes to Locales and looks up translated text in the "translations" resource
 * bundle. The constructor reads the project's default language code, resolves it and installs the
 * result as the JVM default locale. Locales parsed from codes are cached under the instance lock,
 * and reload empties both that cache and ResourceBundle's own cache. Context-based lookups pick a
 * language from the user or the session, then use the code-based methods.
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
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NProcessor {

  private static final String PROPERTIES_FILE_NAME = "translations";

  private final ILogNode logger;

  /**
   * Guarded by this instance's lock in both retrieveLocale(String) and reload.
   */
  private final Map<String, Locale> localeCache = Maps.newHashMap();

  private final String defaultLanguageCode;

  private Locale defaultLocale;

  private Language defaultLanguage;

  public I18NProcessor(ICore core, ProjectModelStore projectModelStore) {
    this.logger = core.getLogger("I18NProcessor");

    this.defaultLanguageCode = projectModelStore.defaultLanguage();

    setDefaultLocale(defaultLanguageCode);
  }

  private void setDefaultLocale(String defaultLanguage) {
    defaultLocale = retrieveLocale(defaultLanguage);
    Locale.setDefault(defaultLocale);
  }

  /**
   * ResourceBundle.clearCache runs outside the lock. localeCache is cleared inside it because
   * retrieveLocale(String) is synchronized on the same object.
   */
  public void reload() {
    ResourceBundle.clearCache();
    synchronized (this) {
      localeCache.clear();
    }
  }

  /**
   * System sessions use the project default language, and other sessions use the current user's
   * language. When no language is found, defaultLocale is returned, with a warning only for
   * non-system sessions.
   */
  public Locale retrieveLocale(IContext context) {

    LocalComponent rootComponent = MxRuntimeImpl.getInstance().getMainComponent();

    Language language;
    if (context.getSession().isSystemSession()) {
      language = getDefaultLanguage(rootComponent);
    } else {
      language = new User(rootComponent, context, context.getCurrentUserObject()).getLanguage();
    }

    if (language == null) {
      if (!context.getSession().isSystemSession()) {
        logger.warn("Could not determine language for session '" + context.getSession().getId() + "', using default locale");
      }
      return defaultLocale;
    }

    return retrieveLocale(language.getCode());
  }

  /**
   * Codes are split on underscore. Two parts give language and country, as in "en_US". Three parts
   * give a variant, or, when the third part contains a hyphen, an extension whose key is its first
   * character and whose value starts at index 2: "th_TH_u-nu-thai" gets extension 'u' with
   * "nu-thai". Other shapes log an error and return defaultLocale uncached, so the error repeats
   * on each call. A null code returns defaultLocale.
   */
  public synchronized Locale retrieveLocale(String languageCode) {
    Locale resultLocale = defaultLocale;

    if (languageCode == null) {
      return resultLocale;
    }

    if (localeCache.containsKey(languageCode)) {
      resultLocale = localeCache.get(languageCode);
    } else {
      String[] split = languageCode.split("_");

      if (split.length == 2) {
        resultLocale = new Locale(split[0], split[1]);
        localeCache.put(languageCode, resultLocale);
      } else if (split.length == 3) {
        if (isExtension(split[2])) {
          resultLocale = new Locale.Builder().setLanguage(split[0]).setRegion(split[1]).setExtension(split[2].charAt(0), split[2].substring(2)).build();
        } else {
          resultLocale = new Locale(split[0], split[1], split[2]);
        }
        localeCache.put(languageCode, resultLocale);
      } else {
        logger.error("Could not determine locale: '" + languageCode + "' is not a valid language, using default locale");
      }
    }
    return resultLocale;
  }

  private boolean isExtension(String candidate) {
    return candidate.contains("-");
  }

  /**
   * A user object's language takes precedence, and the session's language is used only when there
   * is no user object.
   */
  private ILanguage getLanguage(IContext context) {
    ILanguage language;
    if (context.getCurrentUserObject() != null) {
      language = new User(MxRuntimeImpl.getInstance().getMainComponent(), context, context.getCurrentUserObject()).getLanguage();
    } else {
      language = context.getSession().getLanguage();
    }
    return language;
  }

  public String getInternationalizedString(IContext context, String key) {
    return getInternationalizedString(getLanguage(context).getCode(), key);
  }

  public String getInternationalizedString(IContext context, String key, Object... arguments) {
    return getInternationalizedString(getLanguage(context).getCode(), key, arguments);
  }

  /**
   * A missing bundle or key yields the empty string, logged only at debug level.
   */
  public String getInternationalizedString(String languageCode, String key) {
    Locale locale = retrieveLocale(languageCode);
    String internationalizedString = "";
    try {
      internationalizedString = ResourceBundle.getBundle(PROPERTIES_FILE_NAME, locale).getString(key);
    } catch (MissingResourceException e) {
      logger.debug(e.getMessage());
    }
    return internationalizedString;
  }

  public String getInternationalizedString(String languageCode, String key, Object... arguments) {
    String message = getInternationalizedString(languageCode, key);
    // Single quotes are doubled so MessageFormat keeps them as text, and "{{" becomes a quoted
    // brace so it starts a literal brace instead of an argument. For example, "it's {0}" with "x"
    // formats to "it's x".
    message = message.replaceAll("'", "''").replaceAll("\\{\\{", "'\\{'");
    return MessageFormat.format(message, arguments);
  }

  /**
   * The language is fetched lazily on the first call. The synchronized lookup happens once, and
   * later calls ignore the component argument.
   */
  public synchronized Language getDefaultLanguage(LocalComponent component) {
    if (this.defaultLanguage == null) {
      this.defaultLanguage = component.sessionManager().getLanguage(defaultLanguageCode);
    }
    return defaultLanguage;
  }
}
