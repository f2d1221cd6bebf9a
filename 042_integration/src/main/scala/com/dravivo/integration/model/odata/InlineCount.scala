package com.dravivo.integration.model.odata

/**
  * inlinecount  = "$inlinecount" EQ ("allpages" / "none")
  */
case class InlineCount(value: Boolean) extends Expression
