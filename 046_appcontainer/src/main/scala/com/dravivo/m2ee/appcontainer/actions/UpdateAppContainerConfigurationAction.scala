/*
 * Turns an admin request into a running-ready Jetty server for the runtime. The JSON parameters
 * become Params and the optional JettyOptions. execute checks the port, then initializes the
 * loaded runtime before anything is built, because the thread pool reads the runtime's
 * classloader. createRuntimeServer then assembles the instrumented thread pool, connectors,
 * servlet handler and optional statistics handler. It registers the monitoring action and
 * statistics beans and hands the server to the app container.
 */
package com.dravivo.m2ee.appcontainer.actions

import com.dravivo.core
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{AdminAction, AdminException}
import com.dravivo.m2ee.appcontainer.AppContainer
import com.dravivo.m2ee.appcontainer.actions.UpdateAppContainerConfigurationAction._
import com.dravivo.m2ee.appcontainer.jmx.statistics._
import com.dravivo.m2ee.appcontainer.server.Util
import com.dravivo.m2ee.appcontainer.server.handler.RuntimeServlet
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException
import com.dravivo.m2ee.appcontainer.util.LegacyJsonHelper._
import org.json.JSONObject
import com.dravivo.util.InvalidRequestLimiterManager
import io.micrometer.core.instrument.{MeterRegistry, Tags}
import io.micrometer.core.instrument.binder.jetty._
import org.eclipse.jetty.io.ConnectionStatistics
import org.eclipse.jetty.server._
import org.eclipse.jetty.server.handler.StatisticsHandler
import org.eclipse.jetty.servlet._
import org.eclipse.jetty.util.thread.{QueuedThreadPool, ThreadPool}
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer

import java.util.concurrent.atomic.AtomicLong
import scala.jdk.CollectionConverters._

object UpdateAppContainerConfigurationAction {
  /**
   * Used when JettyOptions or its thread fields are absent; for example, options giving only
   * maxThreads 100 yield a pool of min 8, max 100.
   */
  private val DefaultMinThreads = 8
  private val DefaultMaxThreads = 254

  case class Params(listenAddresses: Option[String], port: Int, jettyOptions: Option[JettyOptions])

  object Params {
    /**
     * A missing or non-integer "runtime_port" makes getInt throw, so the whole action fails before
     * any setup; the other fields are optional.
     */
    def apply(jsonObject: JSONObject): Params = {
      def listenAddressesFrom: Option[String] = {
        jsonObject.optionalString("runtime_listen_addresses")
      }

      def portFrom: Int = {
        jsonObject.getInt("runtime_port")
      }

      def jettyOptionsFrom: Option[JettyOptions] = {
        // optJSONObject returns null both when the key is absent and when it is not an object, so
        // either case yields None and every Jetty default applies.
        Option(jsonObject.optJSONObject("runtime_jetty_options"))
          .map(JettyOptions.apply)
      }

      new UpdateAppContainerConfigurationAction.Params(listenAddressesFrom, portFrom, jettyOptionsFrom)
    }
  }

  case class JettyOptions(
    minThreads: Option[Int],
    maxThreads: Option[Int],
    maxFormContentSize: Option[Int],
    requestHeaderSize: Option[Int],
    responseHeaderSize: Option[Int],
    statistics: Option[Boolean]
  )

  object JettyOptions {
    /**
     * Each field is None when its key is absent, so only the settings actually supplied override
     * Jetty or the thread defaults.
     */
    def apply(jsonObject: JSONObject): JettyOptions = {
      def minThreadsFrom = jsonObject.optionalInt("runtime_min_threads")

      def maxThreadsFrom = jsonObject.optionalInt("runtime_max_threads")

      def maxFormContentSizeFrom = jsonObject.optionalInt("max_form_content_size")

      def requestHeaderSizeFrom = jsonObject.optionalInt("request_header_size")

      def responseHeaderSizeFrom = jsonObject.optionalInt("response_header_size")

      def statisticsFrom = jsonObject.optionalBoolean("set_stats_on")

      new UpdateAppContainerConfigurationAction.JettyOptions(
        minThreadsFrom,
        maxThreadsFrom,
        maxFormContentSizeFrom,
        requestHeaderSizeFrom,
        responseHeaderSizeFrom,
        statisticsFrom
      )
    }
  }
}

class UpdateAppContainerConfigurationAction(
  appContainer: AppContainer,
  logger: ILogNode,
  registerStatistics: (JettyMXBean, JettyThreadPoolMXBean) => Unit,
  meterRegistry: MeterRegistry,
  invalidRequestLimiterManager: InvalidRequestLimiterManager,
  configuration: core.conf.Configuration
) extends AdminAction("update_appcontainer_configuration") {

  /**
   * The admin protocol expects a JSON reply; the result is always an empty object and failures
   * surface as exceptions.
   */
  override def execute(paramsJson: JSONObject): JSONObject = {
    execute(Params(paramsJson))
    new JSONObject()
  }

  def execute(params: Params): Unit = {
    val configuredPort = params.port
    val listenAddresses = params.listenAddresses
    val jettyOptions = params.jettyOptions

    logger.debug("Configured Runtime port: " + configuredPort)
    logger.debug("Configured Runtime listen addresses: " + listenAddresses)
    logger.debug("Configured Runtime server options: " + jettyOptions)

    logger.debug("Checking runtime port...")
    // -1 means the port is taken. Any other value becomes the port actually used, so the server
    // binds to what checkPort returns rather than to params.port directly.
    checkPort(configuredPort, listenAddresses.orNull, logger) match {
      case -1 =>
        throw new AdminRuntimeException("Runtime port '" + configuredPort + "' is already in use", 3)
      case runtimePort =>
        // Only for logging; null, not "localhost", is what reaches checkPort and getConnectors
        // when no addresses are set.
        val listeningAddressesString = listenAddresses.getOrElse("localhost")
        logger.debug("Runtime server will be using TCP port " + runtimePort + ", listening at " + listeningAddressesString)
        logger.debug("Setting up runtime...")
        setupRuntime(runtimePort, listenAddresses, jettyOptions)
    }
  }

  /**
   * Protected so the port probe can be replaced without touching the rest of the setup sequence.
   */
  protected def checkPort(port: Int, listenAddresses: String, logger: ILogNode): Int = {
    Util.checkPort(port, listenAddresses, logger)
  }

  private def setupRuntime(runtimePort: Int, listenAddresses: Option[String], jettyOptions: Option[JettyOptions]) {
    // Must run before createRuntimeServer, since instantiateServer dereferences getRuntime to
    // obtain its classloader.
    if (appContainer.getRuntime == null) {
      throw new AdminException("Runtime is not loaded, so it cannot be initialized.")
    }
    logger.info("Initializing runtime...")
    appContainer.getRuntime.initialize(appContainer)
    logger.info("Initialized runtime.")
    logger.info("Creating Runtime server...")
    val server = createRuntimeServer(runtimePort, listenAddresses, jettyOptions)
    // The server is only built and handed over here; starting it is left to the app container.
    appContainer.setRuntimeServer(server)
    logger.info("Runtime server started.")
  }

  private def createRuntimeServer(runtimePort: Int, listenAddresses: Option[String], jettyOptions: Option[JettyOptions]): Server = {
    val server: Server = instantiateServer(jettyOptions)
    val connectors: List[Connector] = createConnectors(runtimePort, listenAddresses, server, jettyOptions)
    // Connectors are added before createHandler runs because the statistics option attaches
    // ConnectionStatistics to all connectors already on the server.
    connectors.foreach(connector => {
      connector.addBean(new JettyConnectionMetrics(meterRegistry))
      server.addConnector(connector)
    })
    val handler: Handler = createHandler(server, jettyOptions)
    server.setHandler(handler)

    val jettyStats: Jetty = {
      // The request statistics handler exists only when set_stats_on is true; otherwise Jetty
      // stats get None.
      val statisticsHandler: Option[StatisticsHandler] = handler match {
        case x: StatisticsHandler => Some(x)
        case _ => None
      }
      new Jetty(connectors, statisticsHandler)
    }

    // The cast holds because instantiateServer builds an InstrumentedQueuedThreadPool, a
    // QueuedThreadPool subclass.
    val jettyThreadPoolStats: JettyThreadPool = new JettyThreadPool(server.getThreadPool.asInstanceOf[QueuedThreadPool])

    val statisticsAction = new ServerStatisticsAction(jettyStats, jettyThreadPoolStats)
    appContainer.registerMonitoringAction(statisticsAction)

    // register statistics beans
    registerStatistics(jettyStats, jettyThreadPoolStats)

    server
  }

  private def instantiateServer(jettyOptions: Option[JettyOptions]): Server = {
    logger.debug("Creating Runtime server with a queued thread pool and adding connector(s)...")

    val minThreads = jettyOptions
      .flatMap(_.minThreads)
      .map { value =>
        logger.info(s"Setting minimum number of threads for Runtime Server to $value")
        value
      }
      .getOrElse(DefaultMinThreads)

    val maxThreads = jettyOptions
      .flatMap(_.maxThreads)
      .map { value =>
        logger.info(s"Setting maximum number of threads for Runtime Server to $value")
        value
      }
      .getOrElse(DefaultMaxThreads)

    logger.debug("Setting queued thread pool for Jetty server...")

    // Micrometer's constructor takes maxThreads before minThreads, hence the argument order.
    val threadPool: ThreadPool = new InstrumentedQueuedThreadPool(meterRegistry, Tags.empty(), maxThreads, minThreads) {
      // Captured once at pool construction, so every worker thread shares the classloader of the
      // runtime loaded at that moment.
      private val runtimeClassloader = appContainer.getRuntime.getClass.getClassLoader
      private val index = new AtomicLong()

      override def newThread(runnable: Runnable): Thread = {
        // incrementAndGet starts from 0, so threads are named JettyServer-1, JettyServer-2 and so
        // on, unique across the pool's lifetime.
        val thread = new Thread(runnable, s"JettyServer-${index.incrementAndGet}")
        // Threads use the classloader of the runtime
        thread.setContextClassLoader(runtimeClassloader)
        thread
      }

    }
    new Server(threadPool)
  }

  private def createConnectors(
    runtimePort: Int,
    listenAddresses: Option[String],
    server: Server,
    jettyOptions: Option[JettyOptions]
  ): List[Connector] = {
    def createHttpConfiguration(jettyOptions: Option[JettyOptions]): HttpConfiguration = {
      val httpConfig = new HttpConfiguration
      // Header sizes keep Jetty's defaults unless the corresponding option is present.
      httpConfig.setSendDateHeader(true)

      jettyOptions.flatMap(_.requestHeaderSize).foreach { value =>
        httpConfig.setRequestHeaderSize(value)
        logger.info(s"Setting RequestHeaderSize for Runtime Server to $value")
      }
      jettyOptions.flatMap(_.responseHeaderSize).foreach { value =>
        httpConfig.setResponseHeaderSize(value)
        logger.info(s"Setting ResponseHeaderSize for Runtime Server to $value")
      }

      httpConfig
    }

    logger.debug("Creating Runtime server connectors...")
    val connectors = appContainer.getConnectors(server, runtimePort, createHttpConfiguration(jettyOptions), listenAddresses.orNull)
    // An empty list means no socket could be opened, which is treated as fatal rather than
    // yielding a server with no connectors.
    if (connectors.isEmpty) {
      throw new AdminException("Could not open a socket on " + runtimePort)
    }

    connectors.asScala.toList
  }

  private def createHandler(server: Server, jettyOptions: Option[JettyOptions]): Handler = {
    logger.debug("Creating handlers for Runtime server...")
    // Shares the server's thread pool, so the servlet sees the same pool the statistics report on.
    val runtimeHandler = new RuntimeServlet(
      appContainer,
      logger,
      server.getThreadPool.asInstanceOf[QueuedThreadPool],
      invalidRequestLimiterManager,
      configuration
    )
    val servletContextHandler = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS)
    servletContextHandler.addServlet(new ServletHolder(runtimeHandler), "/*")
    // The app container keeps this context handler itself, not the statistics wrapper, even when
    // statistics are enabled.
    appContainer.setRuntimeServletContextHandler(servletContextHandler)

    // Enables javax WebSocket endpoints on the same context; null passes no extra configurator.
    JavaxWebSocketServletContainerInitializer.configure(servletContextHandler, null)

    jettyOptions.flatMap(_.maxFormContentSize).foreach { value =>
      logger.info(s"Setting MaxFormContentSize for Runtime Server to $value")
      servletContextHandler.setMaxFormContentSize(value)
    }

    def createStatsHandler: Handler = {
      val statsHandler = new StatisticsHandler
      statsHandler.setHandler(servletContextHandler)
      // Adds connection-level counters to every connector present at this point, which is why
      // connectors must be added first.
      server.addBeanToAllConnectors(new ConnectionStatistics)
      logger.info("Enabled statistics for Runtime Server.")
      statsHandler
    }

    // Only an explicit true enables statistics; None and Some(false) both return the bare servlet
    // context handler.
    if (jettyOptions.flatMap(_.statistics).exists(identity))
      createStatsHandler
    else
      servletContextHandler
  }

}
