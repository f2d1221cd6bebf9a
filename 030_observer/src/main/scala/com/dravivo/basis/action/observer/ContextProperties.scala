/*
 * Pairs the runtime request and response that ContextEnricher copies onto a context.
 */
package com.dravivo.basis.action.observer

import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse

case class ContextProperties(request: IMxRuntimeRequest, response: IMxRuntimeResponse)
