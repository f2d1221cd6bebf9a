package com.dravivo.integration.model.odata

/**
  * GET [ServiceRoot]/[EntitySet]/?$top=10
  */
case class Top(p: Long)   extends Expression
