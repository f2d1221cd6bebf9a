/*
 * Picks the first request language tag that matches a language in the model store and returns that
 * language from the runtime's main component.
 */
package com.dravivo.webui.requesthandling.helpers

import com.dravivo.systemwideinterfaces.core.ILanguage
import com.dravivo.webui.internal.WebUI

object LanguageParsing {
  def getPreferredLanguage(webUI: WebUI,
                           languageTags: Seq[String]): Option[ILanguage] = {
    import scala.jdk.CollectionConverters._
    val supportedLanguages =
      webUI.getModelStore.getLanguages.keySet().asScala

    // An exact match is kept. Otherwise "en-GB" becomes "en_GB", and if that is unsupported, the
    // first supported code starting with "en" is used. Tags that still match nothing are skipped.
    val option = languageTags
      .map(parseLocaleCode)
      .map {
        case code if supportedLanguages.contains(code) => code
        case code =>
          supportedLanguages
            .find(_.startsWith(code.split("_")(0)))
            .getOrElse(code)
      }
      .find(supportedLanguages.contains)
    val languages = webUI.getRuntime.getMainComponent.languages()
    option.map(languages.getLanguage)
  }

  /**
   * A bare tag maps to one fixed regional code; any other tag has its hyphens turned into
   * underscores.
   */
  private def parseLocaleCode(languageTag: String) = languageTag match {
    case "ar" => "ar_EG"
    case "zh" => "zh_CN"
    case "nl" => "nl_NL"
    case "en" => "en_US"
    case "fr" => "fr_FR"
    case "de" => "de_DE"
    case "el" => "el_GR"
    case "it" => "it_IT"
    case "pt" => "pt_BR"
    case "sr" => "sr_CS"
    case "es" => "es_ES"
    case code => code.replaceAll("-", "_")
  }
}
