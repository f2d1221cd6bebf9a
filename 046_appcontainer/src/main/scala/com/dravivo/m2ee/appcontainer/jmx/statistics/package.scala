/*
 * Registers both statistics beans with the platform MBean server under fixed com.dravivo names.
 * Any bean already registered under a name is removed first, so repeated calls replace the old
 * instance rather than failing.
 */
package com.dravivo.m2ee.appcontainer.jmx

import java.lang.management.ManagementFactory
import javax.management.ObjectName

package object statistics {
  def registerMBeans(jetty: JettyMXBean, jettyThreadPool: JettyThreadPoolMXBean): Unit = {
    val mbs = ManagementFactory.getPlatformMBeanServer

    // Replaces any MBean already registered under the same name
    val registerMBean: (Any, String) => Unit = (mbean: Any, name: String) => {
      val objectName = new ObjectName(name)
      if (mbs.isRegistered(objectName)) {
        mbs.unregisterMBean(objectName)
      }
      mbs.registerMBean(mbean, objectName)
    }

    registerMBean(jettyThreadPool, "com.dravivo:type=JettyThreadPool")
    registerMBean(jetty, "com.dravivo:type=Jetty")
  }
}
