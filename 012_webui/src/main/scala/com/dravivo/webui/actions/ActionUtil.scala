/*
 * Helper functions for web UI actions. They find the entity type an XPath query targets and turn
 * client sort arrays into ordered attribute-to-direction maps, refusing virtual attributes. They
 * recursively convert org.json objects and arrays into plain Java maps and lists, and build page
 * file and image URL paths from the configuration. They also turn an action's return value into
 * JSON: returned objects are registered in the client state and sent back as ids.
 */
package com.dravivo.webui.actions

import com.dravivo.core.conf.Configuration
import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.paths.AttributePath
import com.dravivo.webui.WebUIException
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.{ValueConverter, XASJsonProtocol}
import com.dravivo.webui.requesthandling.ClientContext
import spray.json.{JsObject, JsValue, enrichAny}
import org.apache.commons.lang3.StringUtils.{substringAfterLast, substringBeforeLast}

import java.util
import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

object ActionUtil {

  /**
   * Parses the query and walks its subPath links until one has none; that last step's identifier
   * is the type returned.
   */
  def getObjectType(xpath: String): String = {
    val xpathAst = MxPathASTBuilder.buildMxPathQueryAST(xpath)
    // Follows the chain of sub paths down to the last step
    def getLastStep(p: com.dravivo.languages.mxpath.ast.PathExpr): com.dravivo.languages.mxpath.ast.PathExpr = {
      p.subPath.fold(p)(getLastStep)
    }
    getLastStep(xpathAst.pathExpr).identifier
  }

  /**
   * A null array gives an empty map. Each entry is a two-element array of attribute and direction.
   * The LinkedHashMap keeps entry order, which sets sort priority. A repeated attribute keeps its
   * first position but takes the later direction.
   */
  def buildSortMap(core: ICore, objectType: String, sortParam: JSONArray): java.util.Map[String, String] = {
    if (sortParam == null) {
      return new util.LinkedHashMap[String, String]()
    }
    val sortMap: mutable.Map[String, String] = new mutable.LinkedHashMap[String, String]()
    for (i <- 0 until sortParam.length()) {
      val sortEntry: JSONArray = sortParam.getJSONArray(i)
      // Runs before the put, so a virtual attribute aborts the whole map with a WebUIException.
      checkVirtualAttributes(core, objectType, sortEntry.getString(0))
      sortMap.put(sortEntry.getString(0), sortEntry.getString(1))
    }
    sortMap.asJava
  }

  def toScalaResult1(result: java.util.Map[String, Any]): Map[String, Any] = {
    result.asScala.toMap
  }

  def toScalaResult2(value: JsValue): JsObject = {
    JsObject("actionResult" -> value)
  }

  def createEmptySeq[A](): Seq[A] = Seq.empty

  /**
   * The name must have exactly one dot: "Mod.Page" becomes "Mod" + separator + "Page.page.xml".
   * "Mod" or "a.b.c" throws.
   */
  def getPagePath(configuration: Configuration, pageName: String): String = {
    val parts = pageName.split("\\.")
    if (parts.length != 2) {
      throw new WebUIException("Found invalid page name '" + pageName + "'")
    }
    parts(0) + configuration.getFileSeparator() + parts(1) + ".page.xml"
  }

  /**
   * Wraps the invalid-name exception into None instead of throwing.
   */
  def getOptionalPagePath(configuration: Configuration, pageName: String): Option[String] = Try(getPagePath(configuration, pageName)).toOption

  /**
   * The image's module name and its own name are joined by "$", e.g. image URL + separator +
   * "Mod$logo.png".
   */
  def getImagePath(configuration: Configuration, componentModelStore: ComponentModelStore, imageName: String): String = {
    componentModelStore.images.get(imageName) match {
      case None        => throw new WebUIException("No image found for '" + imageName + "'")
      case Some(image) =>
        val moduleName: String = image.getModule().name
        configuration.getImageUrl() + configuration.getFileSeparator() + moduleName + "$" + image.name + "." +
          image.format
    }
  }

  /**
   * A null object gives an empty map. Each value passes through convert, so nested objects and
   * arrays become Java maps and lists too.
   */
  def convertJSONObject(jsonObject: JSONObject): java.util.Map[String, Object] = {
    val result = new mutable.LinkedHashMap[String, Object]
    if (jsonObject == null) {
      result.asJava
    } else {
      for (key <- jsonObject.keys().asScala) {
        result.put(key, convert(jsonObject.get(key)))
      }
      result.asJava
    }
  }

  def convertJSONArray(jsonArray: JSONArray): util.List[Object] = {
    val result = new mutable.ListBuffer[Object]
    if (jsonArray == null) {
      result.toList.asJava
    } else {
      for (i <- 0 until jsonArray.length()) {
        result.append(convert(jsonArray.get(i)))
      }
      result.toList.asJava
    }
  }

  /**
   * Dispatches on the runtime class. JSONObject.NULL becomes Java null, and strings, numbers and
   * booleans are returned unchanged.
   */
  def convert(obj: Object): Object = {
    if (obj.isInstanceOf[JSONObject]) {
      convertJSONObject(obj.asInstanceOf[JSONObject])
    } else if (obj.isInstanceOf[JSONArray]) {
      convertJSONArray(obj.asInstanceOf[JSONArray])
    } else if (JSONObject.NULL == obj) {
      null
    } else {
      obj
    }
  }

  /**
   * A single object is wrapped in a one-element Seq and a Java Iterable becomes a Seq. Both are
   * stored in the client state and answered with their ids under "resultGuids". Any other value
   * goes to ValueConverter with the web UI's decimal math context.
   */
  def handleActionResult(context: ClientContext, actionResult: AnyRef, webUI: WebUI): spray.json.JsValue = {
    val resultSeq: Any = actionResult match {
      case dravivoObject: IDravivoObject                               =>
        Seq(dravivoObject)
      case iterable: java.lang.Iterable[IDravivoObject @unchecked] => iterable.asScala.toSeq
      case _                                                      => actionResult
    }
    resultSeq match {
      case dravivoObjects: Seq[IDravivoObject @unchecked] =>
        context.state().addResultObjects(dravivoObjects)
        JsObject(
          "resultGuids" -> dravivoObjects.map(_.getId).toJson(XASJsonProtocol.immSeqFormat(XASJsonProtocol.dravivoIdentifierFormat))
        )
      case _                                            => ValueConverter.convertMicroflowResultValue(webUI.getDecimalMathContext, context, actionResult)
    }
  }

  /**
   * Keeps the first object for each id. The output order follows the groupBy map, not the input.
   */
  def deduplicate(objs: Seq[IDravivoObject]): Seq[IDravivoObject] = {
    objs.groupBy(_.getId).map(_._2.head).toSeq
  }

  /**
   * Builds a fully qualified path before the lookup. With type "A", path "x" becomes "A/A.x", and
   * "Assoc/B/y" becomes "A/Assoc/B/B.y", the owning entity being the segment before the attribute.
   */
  private def checkVirtualAttributes(core: ICore, objectType: String, path: String): Unit = {
    val qualifiedAttributePath =
      if (!path.contains("/")) {
        objectType + "/" + objectType + "." + path
      } else {
        val associationPath: String   = substringBeforeLast(path, "/")
        val associationEntity: String = substringAfterLast(associationPath, "/")
        val attributeName: String     = substringAfterLast(path, "/")
        objectType + "/" + associationPath + "/" + associationEntity + "." + attributeName
      }
    val attributePath = AttributePath(qualifiedAttributePath)
    attributePath.metaPrimitive(core).isVirtual match {
      case true =>
        throw new WebUIException("Sorting on calculated attribute '" + attributePath.toString + "' is not allowed.")
      case _    =>
    }
  }

  /**
   * optJSONArray gives null when the key is missing, so that case yields an empty Seq.
   */
  def parseStringArray(json: JSONObject, key: String): Seq[String] = {
    Option(json.optJSONArray(key)).map(jsonArray => (0 until jsonArray.length()).map(i => jsonArray.getString(i))).getOrElse(Seq.empty)
  }

  /**
   * The ListMap keeps the attributes in their array order.
   */
  def parseSortSpec1(json: JSONObject, key: String): Map[String, String] = {
    ListMap(parseSortSpec(json, key):_*)
  }

  /**
   * Each direction string is turned into a SortDirection by SortDirection.parse.
   */
  def parseSortSpec2(json: JSONObject, key: String): Seq[(String, SortDirection)] = {
    parseSortSpec(json, key).map({case (attribute, direction) => attribute -> SortDirection.parse(direction)})
  }

  /**
   * A missing key gives no entries. Each entry is an inner array whose index 0 is the attribute
   * and index 1 the direction.
   */
  private def parseSortSpec(json: JSONObject, key: String): Seq[(String, String)] = {
    val sortEntries = Option(json.optJSONArray(key))
      .map(jsonArray => (0 until jsonArray.length()).map(i => jsonArray.getJSONArray(i)))
      .getOrElse(Seq.empty)
    sortEntries.map(se => se.getString(0) -> se.getString(1))
  }

}
