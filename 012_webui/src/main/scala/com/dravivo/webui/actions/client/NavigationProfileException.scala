/*
 * Exception subclass that only forwards its message to Exception's constructor.
 */
package com.dravivo.webui.actions.client

class NavigationProfileException(message: String) extends Exception(message)
