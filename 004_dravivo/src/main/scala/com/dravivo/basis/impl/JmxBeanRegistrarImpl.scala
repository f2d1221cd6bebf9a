/*
 * Publishes monitoring MXBeans on the platform MBean server under the com.dravivo domain, each
 * named by a type and, for request handlers, a name. registerMXBeans first removes the five fixed
 * beans, then registers the session, general, data-storage, storage-service and data-broker beans
 * built from the core, project store and connection-bus statistics. Request-handler beans are
 * registered and unregistered one at a time by handler name. Deactivation cleans up only the five
 * fixed beans.
 */
package com.dravivo.basis.impl

import com.dravivo.basis.connectionbus.ConnectionBusReadOnlyStatistics
import com.dravivo.core.internal.ICore
import com.dravivo.external.connector.{RequestHandlerStatistics => RequestHandlerStatisticsBean}
import com.dravivo.jmx.statistics._
import com.dravivo.modelstorage.ProjectModelStore
import org.osgi.service.component.annotations.{Activate, Component, Deactivate, Reference}

import java.lang.management.ManagementFactory
import javax.management.{MBeanServer, ObjectName}
import scala.jdk.CollectionConverters._

@Component
class JmxBeanRegistrarImpl @Activate()(@Reference projectStore: ProjectModelStore,
                                       @Reference connectionBusStatistics: ConnectionBusReadOnlyStatistics)
  extends JmxBeanRegistrar {
  import JmxBeanRegistrarImpl._

  private val mbs: MBeanServer = ManagementFactory.getPlatformMBeanServer

  // scalastyle:off method.length
  override def registerMXBeans(core: ICore): Unit = {
    // Clearing the fixed names first lets registerMXBeans run again without hitting an
    // already-registered name.
    unregisterMXBeans()
    registerMBean(objectName(SessionInformationMBeanType))(
      new SessionInformationMXBeanImpl(core)
    )

    // The entity count and language keys are computed once here and passed to the bean as values.
    registerMBean(objectName(GeneralMBeanType))(
      new GeneralMXBeanImpl(
        projectStore.getComponentStore.entities.size,
        projectStore.getLanguages.asScala.keys.toList
      )
    )

    registerMBean(objectName(DataStorageMBeanType))(
      new DataStorageMXBeanImpl(connectionBusStatistics)
    )

    registerMBean(objectName(StorageServiceMBeanType))(
      new StorageServiceMXBeanImpl()
    )

    registerMBean(objectName(DataBrokerMBeanType))(
      new DataBrokerMXBeanImpl()
    )
  }
  // scalastyle:on method.length

  override def registerRequestHandlerStatisticsMBean(requestHandlerName: String, statistics: RequestHandlerStatisticsBean.ReadOnly): Unit = {
    // Handler "api" is registered as com.dravivo:type=RequestHandlers,name=/api; registering the
    // same name twice throws InstanceAlreadyExistsException.
    registerMBean(objectName(RequestHandlerMBeanType, s"/${requestHandlerName}"))(
      new RequestHandlerStatisticsMXBeanImpl(statistics)
    )
  }

  override def unregisterRequestHandlerStatisticsMBean(requestHandlerName: String): Unit = {
    // Throws if nothing is registered under this name, because it does not check isRegistered the
    // way unregisterMXBeans does.
    mbs.unregisterMBean(objectName(RequestHandlerMBeanType, s"/${requestHandlerName}"))
  }

  /**
   * The by-name parameter builds the bean only when the registration call evaluates it, and the
   * server rejects a name that is already in use.
   */
  private def registerMBean(objectName: ObjectName)(mBean: => Any): Unit =
    mbs.registerMBean(mBean, objectName)

  @Deactivate
  private def deactivate(): Unit = unregisterMXBeans()

  private def unregisterMXBeans(): Unit =
    // Filtering on isRegistered keeps this quiet when the beans were never registered or were
    // already removed.
    List(SessionInformationMBeanType, GeneralMBeanType, DataStorageMBeanType, StorageServiceMBeanType, DataBrokerMBeanType)
      .map(beanType => objectName(beanType))
      .filter(name => mbs.isRegistered(name))
      .foreach(name => mbs.unregisterMBean(name))

}

object JmxBeanRegistrarImpl {
  private val JmxDomain = "com.dravivo"

  private val RequestHandlerMBeanType = "RequestHandlers"
  private val DataStorageMBeanType = "DataStorage"
  private val SessionInformationMBeanType = "SessionInformation"
  private val GeneralMBeanType = "General"
  private val StorageServiceMBeanType = "StorageService"
  private val DataBrokerMBeanType = "DataBroker"

  /**
   * For example, General gives com.dravivo:type=General.
   */
  private def objectName(beanType: String) = new ObjectName(s"${JmxDomain}:type=${beanType}")
  private def objectName(beanType: String, beanName: String) = new ObjectName(s"${JmxDomain}:type=${beanType},name=${beanName}")
}
