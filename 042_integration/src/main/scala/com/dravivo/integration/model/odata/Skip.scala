package com.dravivo.integration.model.odata

/**
  * GET [ServiceRoot]/[EntitySet]/?$skip=10
  */
case class Skip(p: Long)  extends Expression
