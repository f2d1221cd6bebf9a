/*
 * Holds the page a request resolved to and the URL segment values extracted for it.
 */
package com.dravivo.webui.routing

import com.dravivo.webui.model.forms.ModelPage

import com.dravivo.model.url.ModelUrlSegment

class PageRequestResult(val page: ModelPage, val parameters: Map[ModelUrlSegment, String])
