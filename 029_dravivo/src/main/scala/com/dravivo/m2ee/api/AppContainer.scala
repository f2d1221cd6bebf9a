/*
 * Container shutdown contract; the no-argument admin shutdown passes systemExit true.
 */
package com.dravivo.m2ee.api

trait AppContainer extends IAppContainer {

  def shutDown(): Unit

  def shutdownAdminHandler(systemExit: Boolean): Unit

  override def shutdownAdminHandler(): Unit = shutdownAdminHandler(true)

}
