/*
 * Keeps registered languages in two concurrent maps, one by identifier and one by code, filled
 * once through initialize. Plain lookups return null for unknown keys, while the header-range
 * lookup picks the best-weighted matching language.
 */
package com.dravivo.basis.session

import com.google.common.collect.Maps
import com.dravivo.core.CoreRuntimeException
import com.dravivo.systemwideinterfaces.core.{ILanguage, IDravivoIdentifier}
import org.osgi.service.component.annotations.Component

import java.util.concurrent.ConcurrentMap
import scala.jdk.CollectionConverters._

@Component(service = Array(classOf[Languages]))
class Languages {
  private val languagesOnId: ConcurrentMap[IDravivoIdentifier, ILanguage] =
    Maps.newConcurrentMap[IDravivoIdentifier, ILanguage]
  private val languagesOnCode: ConcurrentMap[String, ILanguage] =
    Maps.newConcurrentMap[String, ILanguage]

  def getLanguage(id: IDravivoIdentifier): ILanguage = languagesOnId.get(id)

  def getLanguage(code: String): ILanguage = languagesOnCode.get(code)

  def getLanguage(
      languageRanges: List[akka.http.scaladsl.model.headers.LanguageRange]
  ): Option[ILanguage] = {
    // Pairs each language with every range that matches its code after underscores become hyphens
    // (en_US becomes en-US); the pair with the highest qValue wins, or None if nothing matches.
    languagesOnCode.asScala.values
      .flatMap(language =>
        for (
          languageRange <- languageRanges
          if languageRange.matches(
            akka.http.scaladsl.model.headers.Language(
              language.getCode.replace('_', '-')
            )
          )
        )
          yield language -> languageRange
      )
      .maxByOption(_._2.qValue)
      .map(_._1)
  }

  def initialize(languages: Iterator[ILanguage]): Unit = {
    // Both maps must be empty; otherwise initialization is refused with an exception.
    if (languagesOnId.isEmpty && languagesOnCode.isEmpty) {
      for (language <- languages) {
        languagesOnId.put(language.getDravivoObject.getId, language)
        languagesOnCode.put(language.getCode, language)
      }
    } else {
      throw new CoreRuntimeException("Languages can only be initialized once")
    }
  }
}
