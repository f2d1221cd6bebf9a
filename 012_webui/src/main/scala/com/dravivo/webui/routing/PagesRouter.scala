package com.dravivo.webui.routing

import java.util.regex.Pattern

import com.dravivo.logging.ILogNode
import com.dravivo.model.url.{ModelStaticUrlSegment, ModelUrlSegment}
import com.dravivo.webui.model.forms.ModelPage

/**
 * Finds pages by qualified name and by URL. A page URL is its segments joined by "/": static
 * segments match themselves, every other segment matches one path part, whose value is returned
 * with the segment. A page with a URL but no segments matches that URL as it stands.
 */
class PagesRouter(pages: Seq[ModelPage], logger: ILogNode) {
  private val byName: Map[String, ModelPage] = pages.map(p => p.qualifiedName -> p).toMap

  private val entries: Seq[RegexPageRouterEntry] = pages.flatMap { page =>
    val segments = page.urlSegments
    if (segments.isEmpty && (page.url == null || page.url.isEmpty)) None
    else {
      val parts = if (segments.isEmpty) Seq(Pattern.quote(page.url.stripPrefix("/")))
        else segments.map {
          case s: ModelStaticUrlSegment => Pattern.quote(s.segment)
          case _ => "([^/]+)"
        }
      val groups = segments.filterNot(_.isInstanceOf[ModelStaticUrlSegment]).zipWithIndex.map { case (s, i) => (i + 1) -> s }.toMap
      Some(new RegexPageRouterEntry(("^/" + parts.mkString("/") + "/?$").r, page, groups))
    }
  }

  entries.groupBy(_.regex.regex).foreach { case (url, es) =>
    if (es.size > 1) logger.warn(s"Pages ${es.map(_.page.qualifiedName).mkString(", ")} share the URL $url; the first is used.")
  }

  def getPageByName(name: String): Option[ModelPage] = byName.get(name)

  def getPageByUrl(url: String): Option[PageRequestResult] = entries.iterator.flatMap { e =>
    e.regex.findFirstMatchIn(url).map { m =>
      new PageRequestResult(e.page, e.matchGroups.map { case (i, s) => s -> m.group(i) })
    }
  }.nextOption()
}
