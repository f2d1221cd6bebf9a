package com.dravivo.integration.model.odata

/**
  * http://service.example/odata/Entities/?$orderby=FirstSeen%20desc
  * http://service.example/odata/Entities?$orderby=Active%20desc,LastName%20asc
  */
case class OrderByList(orderByItems: Seq[OrderByItem]) extends Expression
