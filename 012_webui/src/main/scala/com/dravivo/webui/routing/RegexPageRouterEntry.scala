/*
 * Pairs a URL regex with its page and maps regex capture group numbers to URL segments.
 */
package com.dravivo.webui.routing

import com.dravivo.webui.model.forms.ModelPage

import scala.util.matching.Regex
import com.dravivo.model.url.ModelUrlSegment

class RegexPageRouterEntry(val regex: Regex, val page: ModelPage, val matchGroups: Map[Int, ModelUrlSegment])
