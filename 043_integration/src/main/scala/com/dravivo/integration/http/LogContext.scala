package com.dravivo.integration.http

import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

/** The log node and request that request and response tracing of one published call write to. */
case class LogContext(logger: ILogNode, request: IMxRuntimeRequest)
