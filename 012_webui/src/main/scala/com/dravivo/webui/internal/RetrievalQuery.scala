/*
 * Holds an immutable description of one data retrieval: its source, the page and widget using it,
 * and the attributes, associations, roles and parameters involved.
 */
package com.dravivo.webui.internal

case class RetrievalQuery(queryId: String, xPath: Option[String], microflow: Option[String], entityPath: Option[String], pageName: String, widgetName: String, usedAssociations: List[String], usedAttributes: List[String], allowedUserRoleSets: List[List[String]], parameters: Map[String, List[String]])
