package com.dravivo.webui.actions.client

import com.dravivo.m2ee.api.IMxRuntimeRequest
import org.json.JSONObject
import com.dravivo.webui.WebUIException
import com.dravivo.webui.requesthandling.ClientContext

abstract class ClientAction extends Cloneable {
  private var name: String = ""
  private var description: String = ""
  /**
   * Null until setContext is called.
   */
  protected[client] var context: ClientContext = _

  /**
   * The current request; null until it has been set.
   */
  private[client] var request: IMxRuntimeRequest = _

  @throws[Exception]
  def execute(params: JSONObject): Map[String, Any]

  /**
   * Returns the name of the ClientAction
   *
   * @return the name of the ClientAction
   */
  def getName: String = name

  /**
   * Returns the description of the ClientAction class
   *
   * @return the description of the ClientAction
   */
  def getDescription: String = description

  /**
   * Assigns the client context.
   */
  def setContext(context: ClientContext): Unit = {
    this.context = context
  }

  /**
   * Returns the client context
   *
   * @return The ClientContext
   */
  def getContext: ClientContext = context

  /**
   * Sets the request variable.
   */
  def setMxRuntimeRequest(request: IMxRuntimeRequest): Unit = {
    this.request = request
  }

  def setName(name: String): Unit = {
    // Null is rejected, so getName never returns null; it starts as an empty string.
    if (name == null) throw new IllegalArgumentException("Name should not be null")
    this.name = name
  }

  def setDescription(description: String): Unit = {
    // Null is rejected, so getDescription never returns null.
    if (description == null) throw new IllegalArgumentException("Name should not be null")
    this.description = description
  }

  /**
   * Returns a shallow copy of this object.
   *
   * @see java.lang.Object#clone()
   */
  override def clone(): ClientAction = {
    // super.clone copies fields shallowly, so the copy shares context and request with this
    // action.
    try super.clone().asInstanceOf[ClientAction]
    catch {
      // The checked exception is wrapped in WebUIException, so callers need no handler for it.
      case e: CloneNotSupportedException =>
        throw new WebUIException("Failed to clone client action", e)
    }
  }
}
