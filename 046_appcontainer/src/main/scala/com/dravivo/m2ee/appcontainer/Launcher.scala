/*
 * Starts the program by building every component in Components through reflection. A loop
 * repeatedly picks the first waiting class whose public constructor can be filled from components
 * already made. It then binds the new component in both directions with every earlier one through
 * their setter-like methods. Components with topics are subscribed to an in-process Events.
 * Activate methods run once creation is finished, the configuration admin action is added when its
 * two dependencies exist, and the admin server starts last. Launched holds the components in
 * creation order.
 */
package com.dravivo.m2ee.appcontainer

import com.dravivo.core.conf.Configuration
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate
import com.dravivo.m2ee.appcontainer.actions.UpdateAppContainerConfigurationAction
import com.dravivo.m2ee.appcontainer.jmx.statistics.{JettyMXBean, JettyThreadPoolMXBean}
import com.dravivo.util.InvalidRequestLimiterManager
import io.micrometer.core.instrument.Metrics
import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import scala.reflect.ClassTag

import java.lang.reflect.{Constructor, ParameterizedType, Type}
import java.time.Clock
import scala.collection.mutable
import scala.util.control.NonFatal

/**
 * The program's start. Creates the components of the built parts by their constructors, resolving each parameter
 * by type from the components made before it (a list or Seq parameter takes all of that type), hands them to each
 * other through their one-argument set/add/bind methods, delivers events by topic, and starts the admin server.
 * Usage: ADMIN_PASSWORD=... Launcher [adminPort] [listenAddress]
 */
object Launcher {

  /** The components, by class name, with the event topics each one subscribes to. */
  val Components: Seq[(String, Seq[String])] = Seq(
    "com.dravivo.logging.LogManagerImpl" -> Nil,
    "com.dravivo.configuration.ConfigurationRegistry" -> Nil,
    "com.dravivo.basis.impl.MxRuntimeConfigurationImpl" -> Nil,
    "com.dravivo.basis.conf.ConfigValueChecker" -> Nil,
    "com.dravivo.basis.conf.ConfigurationImpl" -> Nil,
    "com.dravivo.basis.conf.CertificateProcessor" -> Seq("com/dravivo/events/certificates/initialized"),
    "com.dravivo.util.requestlimiting.ConfigurationImpl" -> Nil,
    "com.dravivo.util.requestlimiting.InvalidRequestLimiterManagerImpl" -> Nil,
    "com.dravivo.metrics.jmx.JmxMeterRegistryFactory" -> Nil,
    "com.dravivo.metrics.micrometer.MicrometerInternalMetrics" -> Nil,
    "com.dravivo.basis.impl.JmxBeanRegistrarImpl" -> Nil,
    "com.dravivo.http.internal.InternalHttp" -> Nil,
    "com.dravivo.modelstorage.ModelClassRegistry" -> Nil,
    "com.dravivo.modelstorage.ProjectModelStoreImpl" -> Nil,
    "com.dravivo.basis.impl.ProjectModelStoreLoaderImpl" -> Nil,
    "com.dravivo.modelstorage.time.impl.TimeZoneSettingsImpl" -> Nil,
    "com.dravivo.modelstorage.time.impl.CalendarFactoryImpl" -> Nil,
    "com.dravivo.basis.session.Languages" -> Nil,
    "com.dravivo.basis.systemmodule.UserManagerImpl" -> Nil,
    "com.dravivo.modelstorage.i18n.I18NProcessor" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.languages.LanguageParserImpl" -> Nil,
    "com.dravivo.basis.component.InternalCore" -> Nil,
    "com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry" -> Nil,
    "com.dravivo.basis.objectmanagement.meta.metamodel.FileStoreBinaryMemberFactory" -> Nil,
    "com.dravivo.basis.objectmanagement.meta.metamodel.LegacyBinaryMemberFactory" -> Nil,
    "com.dravivo.basis.objectmanagement.SchemeFactory" -> Nil,
    "com.dravivo.basis.objectmanagement.SchemeManagerImpl" -> Nil,
    "com.dravivo.basis.objectmanagement.DravivoObjectFactory" -> Nil,
    "com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry" -> Nil,
    "com.dravivo.modules.microflowengine.actions.impl.CoreMicroflowActionFactory" -> Nil,
    "com.dravivo.basis.util.license.LicenseUtil" -> Nil,
    "com.dravivo.basis.actionmanagement.ActionManagerConfigurationImpl" -> Nil,
    "com.dravivo.basis.actionmanagement.ActionRegistry" -> Nil,
    "com.dravivo.basis.actionmanagement.ActionManager" -> Seq("com/dravivo/events/configuration/initialized"),
    "com.dravivo.basis.actionmanagement.HandlerFactoryImpl" -> Nil,
    "com.dravivo.basis.actionmanagement.ActionHandlerWirer" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.basis.stats.RuntimeStatisticsConfiguration" -> Nil,
    "com.dravivo.basis.stats.RuntimeStatistics" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.external.connector.MxRuntimeConnector" -> Nil,
    "com.dravivo.basis.connectionbus.ConnectionBusStatisticsImpl" -> Nil,
    "com.dravivo.basis.connectionbus.ConnectionBusImpl" -> Nil,
    "com.dravivo.datastorage.impl.DataStorageExt" -> Nil,
    "com.dravivo.storage.localfilesystem.LocalStorageService" -> Nil,
    "com.dravivo.storage.azure.internal.Configuration" -> Nil,
    "com.dravivo.storage.azure.internal.AzureStorageService" -> Seq("com/dravivo/events/configuration/updated"),
    "com.dravivo.storage.s3.internal.S3StorageConfiguration" -> Nil,
    "com.dravivo.storage.s3.internal.AmazonS3StorageService" ->
      Seq("com/dravivo/events/configuration/updated", "com/dravivo/events/certificates/initialized"),
    "com.dravivo.basis.impl.MxRuntimeImpl" -> Nil,
    "com.dravivo.modules.exportmanager.excel.ExcelExporterImpl" -> Nil,
    "com.dravivo.modules.exportmanager.excel.ExcelExporterProviderWirer" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.modules.email.EmailModuleImpl" -> Nil,
    "com.dravivo.modules.email.EmailModuleProviderWirer" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.databroker.utils.AvroToDravivoImpl" -> Nil,
    "com.dravivo.mlkit.mlmappings.MLMappingsDocumentStore" -> Nil,
    "com.dravivo.mlkit.MLKitComponent" -> Nil,
    "com.dravivo.mlkit.microflow.actions.MLMicroflowActionFactory" -> Nil,
    "com.dravivo.basis.event.LowOnResourceHandler" -> Seq("com/dravivo/events/runtime/lowonresources"),
    "com.dravivo.integration.internal.InternalIntegrationImpl" ->
      Seq("model/loaded", "model/reloaded", "runtime/beforeRunning").map("com/dravivo/events/" + _),
    "com.dravivo.webui.internal.Configuration" -> Nil,
    "com.dravivo.webui.actions.microflow.WebUIMicroflowActionFactory" -> Nil,
    "com.dravivo.webui.internal.RequestHandlerDelegateImpl" -> Nil,
    "com.dravivo.webui.internal.CustomJavaActionDelegateImpl" -> Seq("com/dravivo/events/model/loaded"),
    "com.dravivo.webui.internal.WebUIImpl" -> Nil,
    "com.dravivo.webui.internal.OSGiEventHandler" -> (Seq("object", "class").map("com/dravivo/events/refresh/" + _) ++
      Seq("model/loaded", "model/reloaded", "runtime/beforeRunning", "session/destroyed", "microflow/created",
        "configuration/updated", "clustermanagement/executing", "session/killed", "webui/updateStyling").map("com/dravivo/events/" + _))
  )

  /** Methods that a component runs once its references are set. */
  private val ActivateMethods = Map("com.dravivo.webui.internal.OSGiEventHandler" -> "initialize")

  /** Delivers each event to the components that subscribe to its topic. */
  class Events extends EventAdmin {
    /**
     * Each handler with its topics, in registration order; a topic matches only by exact string
     * equality.
     */
    private[Launcher] val handlers = mutable.Buffer.empty[(Seq[String], EventHandler)]
    /**
     * Posting is synchronous as well: handlers run on the caller's thread before postEvent
     * returns.
     */
    override def postEvent(event: Event): Unit = sendEvent(event)
    override def sendEvent(event: Event): Unit =
      handlers.collect { case (topics, handler) if topics.contains(event.getTopic) => handler }.foreach(_.handleEvent(event))
  }

  /**
   * get returns the first component in creation order that is an instance of cls, so when several
   * match, the earliest made wins.
   */
  class Launched(val components: Seq[AnyRef], val container: AppContainer, val adminPort: Int) {
    def get[T](cls: Class[T]): Option[T] = components.collectFirst { case c if cls.isInstance(c) => cls.cast(c) }
  }

  def main(args: Array[String]): Unit = {
    // Without ADMIN_PASSWORD it prints a message and exits with status 1. The optional port
    // argument must parse as an Int, else toInt throws.
    val password = sys.env.getOrElse("ADMIN_PASSWORD", { System.err.println("Set ADMIN_PASSWORD"); sys.exit(1) })
    start(args.headOption.map(_.toInt).getOrElse(8090), password, args.lift(1).getOrElse("127.0.0.1"))
  }

  def start(adminPort: Int, adminPassword: String, listenAddress: String): Launched = {
    val events = new Events
    // Seeded with values that components may take by type: the event admin, a UTC clock and
    // Micrometer's global registry.
    val made = mutable.Buffer[AnyRef](events, Clock.systemUTC(), Metrics.globalRegistry)
    // Looked up on first use and then kept, so it is null for good if it is first used before a
    // log manager exists. The container first uses it in startAdminServer, after the creation
    // loop.
    lazy val logger = find[com.dravivo.logging.ILogManager](made).map(_.getLogNode("AppContainer")).orNull
    // The runtime is passed by name, so each use by the container searches made again and finds
    // the runtime once it has been created.
    val container = new AppContainer(adminPort, adminPassword, listenAddress, find[com.dravivo.m2ee.api.IMxRuntime](made).orNull, logger)
    made += container
    // Classes that cannot be loaded are reported and dropped; the rest wait in list order.
    var waiting = Components.flatMap { case (name, topics) =>
      try Some((Class.forName(name), topics))
      catch { case _: ClassNotFoundException => System.err.println(s"Component $name is not in the build"); None }
    }
    // Each step creates the first waiting component, in list order, whose constructor can be served.
    def creatable = waiting.iterator.map { case (c, t) => (c, t, constructorFor(c, made)) }.collectFirst { case (c, t, Some(k)) => (c, t, k) }
    // Rounds go on until no waiting class can be served. A class that needs a component made later
    // simply waits and is tried again next round, so the list order need not follow dependency
    // order.
    var next = creatable
    while (next.isDefined) {
      val (cls, topics, (constructor, arguments)) = next.get
      // Removed before construction, so a constructor that throws is reported once and never
      // retried.
      waiting = waiting.filterNot(_._1 == cls)
      try {
        val component = constructor.newInstance(arguments: _*).asInstanceOf[AnyRef]
        // Binds in both directions with every earlier component, so each gets the other whichever
        // was made first. The new component joins made only afterwards, so this loop never binds
        // it to itself.
        made.foreach { other => bind(other, component); bind(component, other) }
        made += component
        component match {
          // Only handlers with topics are subscribed; an EventHandler listed without topics gets
          // no events.
          case h: EventHandler if topics.nonEmpty => events.handlers += ((topics, h))
          case d: RequestHandlerDelegate => RequestHandlerDelegate.Holder.set(d) // request handlers read it when built
          case _ =>
        }
      } catch { case e: java.lang.reflect.InvocationTargetException => System.err.println(s"Component ${cls.getName} failed: ${e.getCause}") }
      next = creatable
    }
    // A class left here has no constructor whose parameters can all be served. The message lists
    // every constructor parameter type that still finds no component.
    waiting.foreach { case (cls, _) =>
      System.err.println(s"Component ${cls.getName} could not be created: no component for " +
        cls.getConstructors.flatMap(_.getGenericParameterTypes).filter(t => resolve(t, made, cls).isEmpty).mkString(", "))
    }
    // Activate methods take no arguments and run after every component is made and bound, in
    // creation order.
    made.foreach(c => ActivateMethods.get(c.getClass.getName).foreach(m => c.getClass.getMethod(m).invoke(c)))

    // The configuration update action needs both the request limiter manager and the
    // configuration; if either was not made, the action is not registered.
    for (limiter <- find[InvalidRequestLimiterManager](made); configuration <- find[Configuration](made))
      container.registerAdminAction(new UpdateAppContainerConfigurationAction(container, logger, registerStatistics,
        Metrics.globalRegistry, limiter, configuration))
    // The admin server starts last, so admin requests only arrive once the components are wired.
    new Launched(made.toSeq, container, container.startAdminServer())
  }

  /**
   * First match in creation order, or None.
   */
  private def find[T: ClassTag](made: collection.Seq[AnyRef]): Option[T] = made.collectFirst { case t: T => t }

  /**
   * An MBean already registered under the same name is unregistered first, so a second call
   * replaces it rather than failing on the existing registration.
   */
  private def registerStatistics(jetty: JettyMXBean, threadPool: JettyThreadPoolMXBean): Unit = {
    val server = ManagementFactory.getPlatformMBeanServer
    Seq("Jetty" -> jetty, "JettyThreadPool" -> threadPool).foreach { case (name, bean) =>
      val objectName = new ObjectName(s"com.dravivo:type=$name")
      if (server.isRegistered(objectName)) server.unregisterMBean(objectName)
      server.registerMBean(bean, objectName)
    }
  }

  /**
   * Type variables and wildcards fall back to Object. A parameter of that type matches any
   * component when resolving, and bind skips it.
   */
  private def rawClass(t: Type): Class[_] = t match {
    case c: Class[_] => c
    case p: ParameterizedType => rawClass(p.getRawType)
    case _ => classOf[Object]
  }

  /**
   * Accepts both Java and Scala collection types, so List and Seq parameters are filled the same
   * way.
   */
  private def isCollection(c: Class[_]) =
    classOf[java.util.Collection[_]].isAssignableFrom(c) || classOf[scala.collection.Iterable[_]].isAssignableFrom(c)

  /** The argument for a parameter of type t: a component of that type, or all of them for a list or Seq. */
  private def resolve(t: Type, made: collection.Seq[AnyRef], self: Class[_]): Option[AnyRef] = {
    val cls = rawClass(t)
    if (isCollection(cls)) t match {
      case p: ParameterizedType =>
        val element = rawClass(p.getActualTypeArguments.head)
        // Takes every component of the element type except those of the class being built, so it
        // never receives itself. An empty result still counts as resolved.
        val all = made.filter(c => element.isInstance(c) && c.getClass != self).toList
        // Java collection parameters get an unmodifiable java.util.List and Scala ones get an
        // immutable List. With two factories made, a Seq of factories gets a List of those two in
        // creation order.
        Some(if (classOf[java.util.Collection[_]].isAssignableFrom(cls)) java.util.List.copyOf(java.util.Arrays.asList(all: _*)) else all)
      // A raw collection type with no element type cannot be resolved, so its constructor is not
      // used.
      case _ => None
    } else made.find(c => cls.isInstance(c) && c.getClass != self)
  }

  /**
   * Tries public constructors from the most parameters to the fewest and takes the first whose
   * parameters all resolve. A component is therefore built with as many dependencies as exist at
   * that moment.
   */
  private def constructorFor(cls: Class[_], made: collection.Seq[AnyRef]): Option[(Constructor[_], Seq[AnyRef])] =
    cls.getConstructors.sortBy(-_.getParameterCount).iterator.map { c =>
      val args = c.getGenericParameterTypes.toSeq.map(resolve(_, made, cls))
      if (args.forall(_.isDefined)) Some((c, args.map(_.get))) else None
    }.collectFirst { case Some(found) => found }

  /**
   * Calls each one-argument set/add/bind method of the component's own class that takes the other component, so a
   * reference is bound as soon as both exist, before the components made after them are created.
   */
  private def bind(component: AnyRef, other: AnyRef): Unit =
    // Only methods declared by the component's own class count, not inherited ones; Scala var
    // setters are recognised by the _$eq suffix.
    if (component ne other) component.getClass.getDeclaredMethods.foreach { m =>
      if (m.getParameterCount == 1 && java.lang.reflect.Modifier.isPublic(m.getModifiers) &&
        (Seq("set", "add", "bind").exists(m.getName.startsWith) || m.getName.endsWith("_$eq"))) {
        val cls = rawClass(m.getGenericParameterTypes.head)
        // Primitive, Object and String parameters are skipped, so value setters are never handed a
        // component. An exception from a setter is reported and binding goes on.
        if (!cls.isPrimitive && cls != classOf[Object] && cls != classOf[String] && cls.isInstance(other))
          try m.invoke(component, other) catch { case NonFatal(e) => System.err.println(s"${m.getName} on ${component.getClass.getName}: $e") }
      }
    }

}
