/*
 * Turns parser callbacks into imported objects. startObject looks up the mapping for a path and
 * opens an object through ObjectMappingHandler, addElementValue passes values to the most recently
 * opened object, and endObject closes it. When an element is marked as a return type, endObject
 * stores the new object's identifier. Identifiers are buffered and turned into objects only when
 * getResults is called. endObject's Boolean result tells the caller it may stop parsing early once
 * a positive limit is reached.
 */
package com.dravivo.integration.importer.handlers

import com.dravivo.basis.action.Context
import com.dravivo.integration.importer.mapping.{MappingCache, ObjectElement}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
	* Import handler that processes the elements and attributes communicated to it by the parser.
	* Operates on a streaming basis and does not retain all parsed information in memory.
	*/
class StreamingHandler(integration: InternalIntegration,
							 context: Context,
							 logger: ILogNode,
							 parameter: ImportParameter,
							 contentType: ModelContentType) {

	private val mapping = parameter.mapping
	private val mappingParameter = parameter.mappingParameter
	private val useTransaction = mapping.useSubtransactionsForMicroflows
	private val objectMappingHandler = new ObjectMappingHandler(
		integration,
		context,
		mappingParameter,
		parameter.objectHandlingBackup,
		useTransaction,
		parameter.commitType,
		logger
	)

	/**
	 * Holds identifiers of return-type objects only, and only those whose id is defined; its size
	 * is what endObject compares with parameter.limit.
	 */
	private val results: mutable.ListBuffer[IDravivoIdentifier] = mutable.ListBuffer()
	val mappingCache: MappingCache = new MappingCache(logger, mapping, contentType, parameter.forceSingleOccurrence)

	/**
	 * Resolves every buffered identifier in a single retrieveIdList call, so objects are fetched
	 * only here and not during parsing.
	 */
	def getResults: List[IDravivoObject] = integration.core.retrieveIdList(context, results.asJava).asScala.toList

	/**
	 * Does nothing when no object import info is open yet, so values met before the first mapped
	 * object are dropped.
	 */
	def addElementValue(path: Path, content: Option[String]): Unit = objectMappingHandler.getLastObjectImportInfo.foreach(_.parseAndAddElementValue(context, path, content, useTransaction))

	def startObject(path: Path): Unit = {
		mappingCache.getMappingByPath(path).foreach(pathElement => {
			if (logger.isTraceEnabled()) {
				logger.trace(s"Mapping definition found for path '$path'")
			}
			pathElement.as[ObjectElement].foreach(objectElement => {
				objectMappingHandler.getLastObjectImportInfo.foreach(lastObjectImportInfo => {
					// A temporary last info is replaced by the one getObjectImportInfo derives
					// from it before the new element starts, so the new element does not follow a
					// temporary entry.
					if (lastObjectImportInfo.isTemporary) {
						objectMappingHandler.setLastObjectImportInfo(objectMappingHandler.getObjectImportInfo(lastObjectImportInfo))
					}
				})
				objectMappingHandler.startElement(objectElement)
			})
		})
	}

	def finish(): Unit = {
		objectMappingHandler.finish()
	}

	def endObject(path: Path, content: Option[String], isElementNillable: Boolean = false): Boolean = {
		if (logger.isTraceEnabled()) {
			logger.trace(s"End element encountered for $path with content $content (name: ${path.name})")
		}

		// Captured before addElementValue and handleElement run, so endObjectElement receives the
		// object that was current when the end was reached.
		val lastObject = objectMappingHandler.getLastObjectImportInfo
		addElementValue(path, content)
		// Example: limit 10, ten results and an empty stand-by stack returns true; with limit 0
		// the result is always false.
		handleElement(lastObject, content, path, isElementNillable)
		// We can stop the import only if a limit is set, the current object is not in the stand-by stack
		// and the number of imported objects has reached the limit
		parameter.limit > 0 && !objectMappingHandler.hasObjectInStack && results.size == parameter.limit
	}

	private def handleElement(currentObject: Option[ObjectImportInfo],
									  content: Option[String],
									  path: Path,
									  isElementNillable: Boolean): Unit = {
		mappingCache.getMappingByPath(path).foreach {
			case objectElement: ObjectElement =>
				// Results are added only when endObjectElement yields an info, the element is a
				// return type and the info carries an id.
				objectMappingHandler.endObjectElement(path, currentObject, objectElement, content, isElementNillable).foreach(currentObjectInfo => {
					//we found an object element.
					if (objectElement.isReturnType) {
						currentObjectInfo.id.foreach(results += _)
					}
				})
			case _ =>
		}
	}

}
