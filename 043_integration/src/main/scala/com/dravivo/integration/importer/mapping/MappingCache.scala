/*
 * Flattens the import mapping tree, once at construction, into a path-keyed map so each parsed
 * element's mapping is found by a single lookup. Root elements are walked depth first. Object
 * elements are keyed by their JSON or XML path, chosen by the content type. Value elements are
 * also attached to the ObjectElement of their container. For typed paths it also records which
 * record type is the default for each path. With forceSingleOccurrence set, every path except the
 * parameter and parent paths goes through dropLeft.
 */
package com.dravivo.integration.importer.mapping

import com.dravivo.integration.model.QName
import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.{ModelElementType, ModelMappingElement, ModelMappingMicroflowParameter, ModelObjectMappingElement, ModelValueMappingElement}
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode

/**
	* Defines a mapping between a model mapping element tree and a set of quickly accessible maps.
	*/
class MappingCache(logger: ILogNode,
									mapping: ModelImportMapping,
									contentType: ModelContentType,
									forceSingleOccurrence: Boolean) {

	//all mapping elements, retrievable by path.
	private val mappingElementsByPath: scala.collection.mutable.Map[Path, Element] = scala.collection.mutable.LinkedHashMap[Path, Element]()
	/**
	 * Keyed by the path without its type. Holds the default type's QName, or "*" while no default
	 * type has been seen for that path.
	 */
	val defaultTypesByElementPath: scala.collection.mutable.Map[Path, QName] = scala.collection.mutable.HashMap[Path, QName]()

	//store all mapping elements and content mappings
	mapping.rootMappingElements.foreach(storeMappingElement)

	// The dump walks every entry, so it is built only when trace logging is on.
	if (logger.isTraceEnabled()) {
		val sb: StringBuilder = new StringBuilder("Available mapping elements: \n")
		mappingElementsByPath.foreach(entry => {
			val (path, element) = entry
			sb.append(s"\n\t${path.fullPath} maps to ")
			element match {
				case objectElement: ObjectElement =>
					sb.append(s"object '${objectElement.entityName}'")
				case valueElement: ValueElement =>
					sb.append(s"member '${valueElement.connectedTo}'")
				case _ =>
			}
		})
		logger.trace(sb.toString)
	}

	/**
		* Returns the mapping for the current element
		*
		* @param path path to retrieve mapping for
		* @return an Element in case a mapping is found, None otherwise
		*/
	def getMappingByPath(path: Path): Option[Element] = mappingElementsByPath.get(path)

	private def storeMappingElement(mappingElement: ModelMappingElement): Unit = {
		// Only object and value elements are matched; any other subtype raises a MatchError.
		mappingElement match {
			case objectMappingElement: ModelObjectMappingElement =>
				storeObjectMappingElement(mappingElement, objectMappingElement)
			case valueMappingElement: ModelValueMappingElement =>
				storeValueMappingElement(mappingElement, valueMappingElement)
		}
	}

	private def storeObjectMappingElement(mappingElement: ModelMappingElement,
																				objectMappingElement: ModelObjectMappingElement): Unit = {
		val elementType = mappingElement.elementType

		val elementPath = getPath(mappingElement)
		// An element with an empty path is not registered, but its children are still walked
		// further down.
		if (!elementPath.isEmpty) {

			// CHOICE and INHERITANCE elements get no entry of their own; only their children are
			// stored.
			if (elementType != ModelElementType.CHOICE && elementType != ModelElementType.INHERITANCE) {
				val objectElement = ObjectElement(objectMappingElement, elementPath, getParamMappings(objectMappingElement))
				// The first element stored for a path wins; later duplicates are skipped but still
				// feed the type map.
				if (!mappingElementsByPath.contains(elementPath)) {
					//if a double path is found, we will not remap it as this leads to ambiguous situations.
					mappingElementsByPath.put(elementPath, objectElement)
				}
				//for JSON we will store a list of path -> recordType mappings.
				elementPath.typeName.foreach(qname => {
					// Example: if a non-default type arrives first, "*" is stored. A later default
					// type then overwrites it, while a non-default type after a default leaves the
					// map unchanged.
					val elementPathWithoutType = elementPath.parentPath.add(elementPath.name)
					if (objectElement.isDefaultType) {
						defaultTypesByElementPath.put(elementPathWithoutType, qname)
					} else if (!defaultTypesByElementPath.contains(elementPathWithoutType)) {
						defaultTypesByElementPath.put(elementPathWithoutType, QName("*"))
					}
				})
			}
		}
		// Children are stored after their parent, which storeValueMappingElement depends on when
		// it looks up the container.
		objectMappingElement.children.foreach(storeMappingElement)
	}

	private def storeValueMappingElement(mappingElement: ModelMappingElement,
																			 valueMappingElement: ModelValueMappingElement): Unit = {
		val parentPath = getPath(valueMappingElement.getContainer.asInstanceOf[ModelObjectMappingElement])
		// The container's path must already map to an ObjectElement. The map's apply throws if it
		// is absent, as it is for containers with empty paths or of CHOICE or INHERITANCE type.
		val objectElement = mappingElementsByPath(parentPath).asInstanceOf[ObjectElement]
		val elementPath = getPath(mappingElement)
		val valueElement = ValueElement(valueMappingElement, elementPath)
		// Content value elements get no path entry of their own and are reachable only through the
		// parent's valueElementsByPath.
		if (!valueElement.isContent) {
			mappingElementsByPath.put(valueElement.path, valueElement)
		}
		objectElement.valueElementsByPath.put(valueElement.path, valueElement)
	}

	private def getParamMappings(objectMappingElement: ModelObjectMappingElement): Map[Path, String] = {
		// Option guards against a null mappingMicroflowCall, which yields an empty map.
		Option(objectMappingElement.mappingMicroflowCall) match {
			case Some(mappingMicroflowCall) =>
				// Each parameter mapping is keyed by its own value-element path, resolved by the
				// same content-type and forceSingleOccurrence rules as elements.
				mappingMicroflowCall.parameterMappings.toBreakoutMap(mapping => {
					getPath(mapping) -> mapping.parameter.splitTakeLast(".")
				})
			case None => Map()
		}
	}

	private def getPath(parameter: ModelMappingMicroflowParameter): Path =
		getPath(Path.fromFullPath(parameter.jsonValueElementPath), Path.fromFullPath(parameter.xmlValueElementPath))

	private def getPath(element: ModelMappingElement): Path =
		getPath(Path.fromFullPath(element.jsonPath), Path.fromFullPath(element.xmlPath))

	/**
	 * By-name parameters mean only the path for the active content type is ever parsed from its
	 * string.
	 */
	private def getPath(jsonPath: => Path, xmlPath: => Path): Path = {
		val path = contentType match {
			case ModelContentType.JSON => jsonPath
			case ModelContentType.XML => xmlPath
		}
		// The two special paths keep their full form, since they are matched as they stand.
		if (forceSingleOccurrence && path != KnownPaths.`(parameter)` && path != KnownPaths.`(parent)`)
			path.dropLeft
		else
			path
	}

}
