/*
 * Turns a JSON model file into linked model elements. A Loading first indexes every nested object
 * by id with its parent, then builds the root. Each element's annotated properties are converted
 * by their declared type, building nested and pointed-to elements first and caching each, so every
 * pointer to an id yields the same instance.
 */
package com.dravivo.modelstorage

import java.lang.reflect.{ParameterizedType, Type}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.UUID

import com.dravivo.logging.ILogNode
import com.dravivo.model.projects.ModelProject
import org.json.{JSONArray, JSONObject}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Reads a model file: JSON, one object per element with "$ID" and "$Type" (a registered type name)
 * and its properties by ModelProperty name; nested elements inline, pointers by id. The root is
 * the project.
 */
class ModelLoader(registry: ModelClassRegistry) {

  /**
   * Every failure, from reading, parsing, conversion or the cast to ModelProject, becomes a
   * Failure; the debug line is written only on success.
   */
  def loadModel(logger: ILogNode, fileName: String): Try[ModelProject] = Try {
    val root = new JSONObject(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8))
    val project = new ModelLoader.Loading(registry, root).build(ModelLoader.id(root)).asInstanceOf[ModelProject]
    logger.debug("Read model file " + fileName)
    project
  }
}

object ModelLoader {
  private case class Property(name: String, tpe: Type, elementType: Class[_], isPointer: Boolean)

  /**
   * Shared by all loads, so reflection runs once per class.
   */
  private val properties = new java.util.concurrent.ConcurrentHashMap[Class[_], Seq[Property]]

  private def id(o: JSONObject): UUID = UUID.fromString(o.getString("$ID"))

  /** The ModelProperty annotations of a class: constructor parameters, then fields. */
  private def propertiesOf(c: Class[_]): Seq[Property] = properties.computeIfAbsent(c, { _ =>
    def prop(p: ModelProperty, t: Type) = Property(p.name, t, p.elementType, p.isPointer)
    // Constructor parameters come before the fields of the superclass chain, and distinctBy keeps
    // the first entry per name, so a parameter's annotation wins.
    val params = c.getConstructors.toSeq.flatMap(_.getParameters.toSeq.flatMap(p => Option(p.getAnnotation(classOf[ModelProperty])).map(prop(_, p.getParameterizedType))))
    val fields = Iterator.iterate[Class[_]](c)(_.getSuperclass).takeWhile(_ != null).flatMap(_.getDeclaredFields.toSeq)
      .flatMap(f => Option(f.getAnnotation(classOf[ModelProperty])).map(prop(_, f.getGenericType)))
    (params ++ fields).distinctBy(_.name)
  })

  /**
   * IndexedSeq[String] gives IndexedSeq; a type variable or wildcard gives Object.
   */
  private def raw(t: Type): Class[_] = t match {
    case p: ParameterizedType => raw(p.getRawType)
    case c: Class[_] => c
    case _ => classOf[Object]
  }

  private def typeArg(t: Type): Type = t match {
    case p: ParameterizedType => p.getActualTypeArguments()(0)
    case _ => classOf[Object]
  }

  private class Loading(registry: ModelClassRegistry, root: JSONObject) {
    private val objects = mutable.Map[UUID, (JSONObject, Option[UUID])]()
    private val built = mutable.Map[UUID, ModelElement]()
    /**
     * Never emptied: finished ids are answered from built first, so only an id reached again
     * before its factory returns counts as a cycle.
     */
    private val building = mutable.Set[UUID]()

    // Runs before any build, so pointers to objects later in the file resolve.
    index(root, None)

    private def index(o: JSONObject, parent: Option[UUID]): Unit = {
      // A missing $ID is written into the JSON, so later id reads agree.
      if (!o.has("$ID")) o.put("$ID", UUID.randomUUID.toString)
      objects(id(o)) = (o, parent)
      o.keySet.asScala.foreach(key => o.get(key) match {
        case c: JSONObject => index(c, Some(id(o)))
        case a: JSONArray => a.asScala.foreach { case c: JSONObject => index(c, Some(id(o))) case _ => }
        case _ =>
      })
    }

    def build(elementId: UUID): ModelElement = built.get(elementId) match {
      case Some(element) => element
      case None =>
        val (o, parent) = objects.getOrElse(elementId, throw new IllegalArgumentException("Dangling pointer to model element " + elementId))
        // For example, A pointing to B while B points back to A.
        if (!building.add(elementId)) throw new IllegalArgumentException("Cyclic pointer to model element " + elementId)
        val typeName = o.getString("$Type")
        val info = registry.get(typeName).getOrElse(throw new IllegalArgumentException("Unknown model element type '" + typeName + "' of element " + elementId))
        // Absent keys get values too, so the factory's data lookups find every name; rewrapping
        // keeps the inner message, so a nested failure's detail reaches the outermost message.
        val values = propertiesOf(info.clazz).map { p =>
          p.name -> (try value(o.opt(p.name), p.tpe, p) catch {
            case e: RuntimeException => throw new IllegalArgumentException(s"Model element $elementId ($typeName), property ${p.name}: ${e.getMessage}", e)
          })
        }.toMap
        // The parent lookup runs on the first call and its result is kept, so a container asked
        // before its parent is built stays None.
        val container: LazyContainer = new LazyContainer {
          private lazy val c = parent.flatMap(built.get)
          override def apply(): Option[ModelElement] = c
        }
        val element = info.factory(elementId, container, new ModelData(values))
        built(elementId) = element
        element
    }

    /**
     * The order of checks matters: Option and Seq come first so their elements go through the
     * remaining rules, pointers come before plain types, and typed defaults come before the
     * general null.
     */
    private def value(v: Any, t: Type, p: Property): Any = {
      val c = raw(t)
      val absent = v == null || v == JSONObject.NULL
      def elementType = if (p.elementType != classOf[Object]) p.elementType else typeArg(t)
      if (classOf[Option[_]].isAssignableFrom(c)) (if (absent) None else Some(value(v, typeArg(t), p)))
      else if (classOf[Seq[_]].isAssignableFrom(c))
        // Elements use the annotation's elementType unless it is Object, and then the type
        // argument.
        if (absent) Vector() else v.asInstanceOf[JSONArray].asScala.map(value(_, elementType, p)).toVector
      else if (p.isPointer) (if (absent) null else build(UUID.fromString(v.toString)))
      else if (c == classOf[String]) (if (absent) "" else v.toString)
      else if (c == classOf[Boolean] || c == classOf[java.lang.Boolean]) !absent && v.asInstanceOf[java.lang.Boolean].booleanValue
      else if (c == classOf[Int] || c == classOf[Integer]) (if (absent) 0 else v.asInstanceOf[Number].intValue)
      else if (c == classOf[Long] || c == classOf[java.lang.Long]) (if (absent) 0L else v.asInstanceOf[Number].longValue)
      else if (c == classOf[Double] || c == classOf[java.lang.Double]) (if (absent) 0d else v.asInstanceOf[Number].doubleValue)
      else if (absent) null
      else if (c == classOf[UUID]) UUID.fromString(v.toString)
      else if (c == classOf[java.util.Date]) new java.util.Date(v.asInstanceOf[Number].longValue)
      else if (c.isEnum) c.getEnumConstants.find(e => stringValue(e) == v.toString)
        .getOrElse(throw new IllegalArgumentException(s"Unknown value '$v' of ${c.getSimpleName}"))
      else if (classOf[ModelElement].isAssignableFrom(c)) build(id(v.asInstanceOf[JSONObject]))
      else v match {
        case o: JSONObject => build(id(o))
        // 3.0 gives Int 3, 2.5 stays a Double, and 5000000000 gives a Double because its intValue
        // overflows and no longer matches.
        case n: Number => if (n.doubleValue == n.intValue) n.intValue else n.doubleValue
        case other => other
      }
    }

    /**
     * Uses a stringValue method when one is present and succeeds, else toString.
     */
    private def stringValue(e: Any): String =
      Try(e.getClass.getMethod("stringValue").invoke(e).toString).getOrElse(e.toString)
  }
}
