package com.dravivo.integration.rest.publish

import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

/** Serves the OpenAPI document of each service at its path, with the request's parameters filled in. */
trait OpenApiProcessors[S] extends DocProcessors {
  def servicesByPath: Vector[(Regex, S)]
  def schema(service: S): String
  def parameters(request: IMxRuntimeRequest): Map[String, String]

  override def processors: Vector[(Regex, Processor)] = servicesByPath.map { case (regex, service) =>
    regex -> ((_: Regex.Match, request: IMxRuntimeRequest) =>
      content("application/json; charset=UTF-8", parameters(request).foldLeft(schema(service)) { case (s, (key, value)) => s.replace(key, value) }))
  }
}
